package com.branera.budget;

public final class R {
    private R() {}
    public static final class drawable { private drawable() {} public static int ic_budget = 2131230830; }
    public static final class xml { private xml() {} public static int file_paths = 2131755008; }
}
