package ralrotor.batterystatus;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
