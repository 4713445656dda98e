package com.calmenix.vacationscheduler;

public final class R {
    private R() {
    }

    public static final class color {
        public static int black = 2131034145;
        public static int white = 2131034854;

        private color() {
        }
    }

    public static final class drawable {
        public static int ic_launcher_background = 2131165323;
        public static int ic_launcher_foreground = 2131165324;

        private drawable() {
        }
    }

    public static final class id {
        public static int buttonAddExcursion = 2131230818;
        public static int buttonAddVacation = 2131230819;
        public static int buttonDeleteExcursion = 2131230820;
        public static int buttonDeleteVacation = 2131230821;
        public static int buttonExcursionAlert = 2131230822;
        public static int buttonSaveExcursion = 2131230824;
        public static int buttonSaveVacation = 2131230825;
        public static int buttonShareVacation = 2131230826;
        public static int buttonVacationAlerts = 2131230827;
        public static int buttonViewExcursions = 2131230828;
        public static int buttonViewReports = 2131230829;
        public static int buttonViewVacations = 2131230830;
        public static int editTextEndDate = 2131230903;
        public static int editTextExcursionDate = 2131230904;
        public static int editTextExcursionTitle = 2131230905;
        public static int editTextHotel = 2131230906;
        public static int editTextStartDate = 2131230907;
        public static int editTextVacationTitle = 2131230908;
        public static int listViewExcursions = 2131230975;
        public static int listViewVacations = 2131230976;
        public static int main = 2131230979;
        public static int searchViewExcursions = 2131231115;
        public static int searchViewVacations = 2131231116;
        public static int textViewAssociatedVacation = 2131231189;
        public static int textViewEmptyExcursions = 2131231190;
        public static int textViewEmptyVacations = 2131231191;
        public static int textViewVacationTitle = 2131231192;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_excursion_details = 2131427356;
        public static int activity_excursion_list = 2131427357;
        public static int activity_main = 2131427358;
        public static int activity_vacation_details = 2131427359;
        public static int activity_vacation_list = 2131427360;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131558400;
        public static int ic_launcher_round = 2131558401;

        private mipmap() {
        }
    }

    public static final class string {
        public static int app_name = 2131689500;

        private string() {
        }
    }

    public static final class style {
        public static int Base_Theme_VacationScheduler = 2131755128;
        public static int Theme_VacationScheduler = 2131755634;

        private style() {
        }
    }

    public static final class xml {
        public static int backup_rules = 2131886080;
        public static int data_extraction_rules = 2131886081;

        private xml() {
        }
    }
}
