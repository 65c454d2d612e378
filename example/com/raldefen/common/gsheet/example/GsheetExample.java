/*
 * Builds a bearer-token Credential from the second argument and opens the sheet "People" of the
 * spreadsheet at the first argument's URL through Gsheet, twice. The first handle is opened with
 * both boolean flags true; it sets three header fields and writes three records from row 0, and it
 * is closed at the end of the try block before any reading starts. A second handle, with the flag
 * false, then prints the spreadsheet title, sheet names, URL, header fields, total size and the
 * first records.
 */
package com.raldefen.common.gsheet.example;

import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.utils.Dtils;
import com.raldefen.common.gsheet.GoogleCreds;
import com.raldefen.common.gsheet.Gsheet;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;

import java.util.List;

/**
 * Writes a header and a few records to the sheet "People" of a spreadsheet, then reads them back.
 * Arguments: the spreadsheet URL and an OAuth access token.
 */
public class GsheetExample {
    public static void main(String[] args) {
        // args[1] is the access token and args[0] the URL; with fewer than two arguments this
        // throws ArrayIndexOutOfBoundsException.
        Credential credential = new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken(args[1]);
        GoogleCreds creds = new GoogleCreds("gsheet-example", credential);

        try (Gsheet sheet = new Gsheet(creds, args[0], "People", true, true)) {
            sheet.setFields(Dtils.listOf(new Field("name"), new Field("city"), new Field("age")));
            // A record need not hold every field: Linus has no age and Grace no city.
            sheet.write(0, List.of(
                    new Record().set("name", "Ada").set("city", "London").set("age", 36),
                    new Record().set("name", "Linus").set("city", "Helsinki"),
                    new Record().set("name", "Grace").set("age", 85)));
        }

        Gsheet sheet = new Gsheet(creds, args[0], "People", false);
        System.out.println("Spreadsheet: " + sheet.getSpreadsheetTitle());
        System.out.println("Sheets: " + sheet.getSheetNames());
        System.out.println("URL: " + sheet.getUrl());
        System.out.println("Fields: " + sheet.getFields());
        System.out.println("Total size: " + sheet.getTotalSize());
        // getRecords(0, 10) asks for at most ten records from the first data row; with the three
        // written above, three come back.
        for (Record record : sheet.getRecords(0, 10)) System.out.println(record);
    }
}
