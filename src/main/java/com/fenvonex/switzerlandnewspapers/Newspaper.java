package com.fenvonex.switzerlandnewspapers;

public class Newspaper {

    // The list's sort mode: "az" by name, "usage" by counter, anything else by order.
    public static String sortMode = "order";
}
