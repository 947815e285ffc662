package it.gallerel.trypnote;

/** Resource identifiers. */
public final class R {

    private R() {
    }

    public static final class style {
        public static int TrypNoteTheme = 2131558675;

        private style() {
        }
    }

    public static final class drawable {
        public static int ic_report_notification = 2131165292;
        public static int trypnote_icon = 2131165308;

        private drawable() {
        }
    }
}
