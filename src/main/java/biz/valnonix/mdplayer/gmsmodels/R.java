package biz.valnonix.mdplayer.gmsmodels;

public final class R {

    private R() {
    }

    public static final class string {
        private string() {
        }

        public static final int empty_string = 2131820667;
    }
}
