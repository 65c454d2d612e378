/*
 * Static helpers for the Google Sheets API v4 client: pulling a spreadsheet id out of a URL and
 * building a URL back from the id and a sheet id, building a Sheets client from GoogleCreds,
 * reading a spreadsheet's title and its sheets' names and ids into SpreadsheetInfo, and turning a
 * 1-based column number into letters. The root-URL system property is read at each getSheetsApi
 * call, so it has to be set before a client is built to take effect.
 */
package com.raldefen.common.gsheet;

import com.raldefen.common.core.exception.BusinessException;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.Spreadsheet;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GsheetUtils {
    /** Names another root URL for the Sheets service, e.g. http://localhost:8089/ for a stand-in. */
    public static final String ROOT_URL_PROPERTY = "gsheet.rootUrl";

    private static final Pattern SPREADSHEET_ID = Pattern.compile("/spreadsheets/d/([a-zA-Z0-9_-]+)");

    public static String getSpreadsheetIdFromUrl(String url) {
        // A null URL is matched as empty text, so it ends in the BusinessException rather than a
        // NullPointerException.
        Matcher matcher = SPREADSHEET_ID.matcher(url == null ? "" : url);
        if (!matcher.find()) throw new BusinessException("No spreadsheet id in url [" + url + "]");
        // find takes the first match anywhere in the URL; for
        // .../spreadsheets/d/1aB-c_9/edit#gid=42 the group is 1aB-c_9, stopping at the slash.
        return matcher.group(1);
    }

    public static String getSpreadsheetUrl(String spreadsheetId, int sheetId) {
        return "https://docs.google.com/spreadsheets/d/" + spreadsheetId + "/edit#gid=" + sheetId;
    }

    public static Sheets getSheetsApi(GoogleCreds creds) {
        Sheets.Builder builder = new Sheets.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), creds.getCreds())
                .setApplicationName(creds.getName());
        String rootUrl = System.getProperty(ROOT_URL_PROPERTY);
        if (rootUrl != null) builder.setRootUrl(rootUrl);
        return builder.build();
    }

    public static SpreadsheetInfo getSpreadsheetInfo(Sheets sheetsApi, String spreadsheetId) {
        try {
            // setIncludeGridData(false) fetches properties and sheet metadata only, not cell
            // values.
            Spreadsheet spreadsheet = sheetsApi.spreadsheets().get(spreadsheetId).setIncludeGridData(false).execute();
            SpreadsheetInfo info = new SpreadsheetInfo().setSpreadsheetTitle(spreadsheet.getProperties().getTitle());
            for (Sheet sheet : spreadsheet.getSheets()) {
                // Sheets are added in the order the service lists them, so SpreadsheetInfo keeps
                // the tab order.
                info.getSheets().add(new SheetInfo().setSheetName(sheet.getProperties().getTitle()).setSheetId(sheet.getProperties().getSheetId()));
            }
            return info;
        } catch (IOException e) {
            throw new RuntimeException("Error while reading spreadsheet " + spreadsheetId + ". " + e.getMessage(), e);
        }
    }

    /** 1 is A, 26 is Z, 27 is AA. */
    public static String convertColNumToAlpha(int colNum) {
        StringBuilder alpha = new StringBuilder();
        // Bijective base 26: subtracting 1 before each step lets Z be a digit. For 28, (28-1)%26
        // is 1, giving B, then n becomes 27/26 = 1, giving A, so AB. Zero or a negative number
        // gives empty text.
        for (int n = colNum; n > 0; n = (n - 1) / 26) {
            alpha.insert(0, (char) ('A' + (n - 1) % 26));
        }
        return alpha.toString();
    }
}
