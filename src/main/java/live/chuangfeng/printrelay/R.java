package live.chuangfeng.printrelay;

public final class R {

    public static final class string {
        public static int app_name = 0x7f0c001c;

        private string() {
        }
    }

    private R() {
    }
}
