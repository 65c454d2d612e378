package com.raldefen.common.gsheet;

/**
 * A sheet's name and id; setters return this so calls can be chained.
 */
public class SheetInfo {
    private String sheetName;
    /**
     * Integer, so an id not yet set stays null.
     */
    private Integer sheetId;

    public String getSheetName() {
        return sheetName;
    }

    public Integer getSheetId() {
        return sheetId;
    }

    public SheetInfo setSheetName(String sheetName) {
        this.sheetName = sheetName;
        return this;
    }

    public SheetInfo setSheetId(Integer sheetId) {
        this.sheetId = sheetId;
        return this;
    }
}
