package biz.valnonix.utils;

public final class R {

    private R() {}

    public static final class string {
        public static final int empty_string = 2131820667;
        private string() {}
    }

}
