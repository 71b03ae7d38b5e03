// Stand-in for the string hider's runtime: hands back the string it is given (decodes nothing).
package apkmanager.stringen.v1;

public final class He4c3443d {
    private He4c3443d() {
    }

    public static String _se_v1(String s) {
        return s;
    }
}
