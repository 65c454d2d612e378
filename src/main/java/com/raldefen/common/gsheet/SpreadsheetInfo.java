package com.raldefen.common.gsheet;

import java.util.ArrayList;
import java.util.List;

/**
 * A spreadsheet's title and its sheets in order; the sheet list can be added to.
 */
public class SpreadsheetInfo {
    private String spreadsheetTitle;
    private final List<SheetInfo> sheets = new ArrayList<>();

    public String getSpreadsheetTitle() {
        return spreadsheetTitle;
    }

    public SpreadsheetInfo setSpreadsheetTitle(String spreadsheetTitle) {
        this.spreadsheetTitle = spreadsheetTitle;
        return this;
    }

    /**
     * Returns the list itself, not a copy; GsheetUtils fills it through this getter.
     */
    public List<SheetInfo> getSheets() {
        return sheets;
    }
}
