/*
 * Exercises Gsheet end to end over HTTP against a SheetsStub started once for the class on a free
 * localhost port. The root-URL system property is set before any Gsheet is built and cleared after
 * all tests, so each Gsheet here talks to that server. The stub's spreadsheets keep their state
 * across tests, so each test uses its own spreadsheet ids. Reads after writes go through a newly
 * opened Gsheet.
 */
package com.raldefen.common.gsheet;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Record;
import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import sheetsapi.SheetsStub;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/** Runs each job of Gsheet against the Sheets stand-in in stubs/. */
class GsheetTest {
    private static SheetsStub stub;
    private static final GoogleCreds CREDS = new GoogleCreds("gsheet-test",
            new Credential(BearerToken.authorizationHeaderAccessMethod()).setAccessToken("test-token"));

    @BeforeAll
    static void startStub() throws Exception {
        // Port 0 picks a free port; the ids after it name the spreadsheets the tests may open,
        // each starting with the single tab Sheet1.
        stub = new SheetsStub(0, "open", "ensure", "readWrite", "header", "grow", "only");
        // Must come before any Gsheet is built, since GsheetUtils.getSheetsApi reads the property
        // when it builds a client.
        System.setProperty(GsheetUtils.ROOT_URL_PROPERTY, "http://localhost:" + stub.getPort() + "/");
    }

    @AfterAll
    static void stopStub() {
        stub.stop();
        System.clearProperty(GsheetUtils.ROOT_URL_PROPERTY);
    }

    private static String url(String spreadsheetId) {
        // Every URL here carries gid=7; the assertion on getUrl below shows this gid does not pick
        // the sheet.
        return "https://docs.google.com/spreadsheets/d/" + spreadsheetId + "/edit#gid=7";
    }

    private static List<String> names(List<Field> fields) {
        return fields.stream().map(Field::getName).toList();
    }

    @Test
    void opensBySpreadsheetUrl() {
        // Sheet1 exists from the stub's start, so nothing needs creating.
        Gsheet sheet = new Gsheet(CREDS, url("open"), "Sheet1", false);
        assertEquals("open", sheet.getSpreadsheetTitle());
        assertEquals(List.of("Sheet1"), sheet.getSheetNames());
        // The URL is rebuilt from the spreadsheet id and Sheet1's id 0, not copied from the gid=7
        // URL passed in.
        assertEquals("https://docs.google.com/spreadsheets/d/open/edit#gid=0", sheet.getUrl());

        // With no sheet name the first sheet is read.
        assertEquals(List.of(), new Gsheet(CREDS, url("open"), null, false).getFields());
    }

    @Test
    void ensureSheetCreatesOrKeepsAndResetSheetEmptiesIt() {
        // Data is missing, so with the flag true Gsheet adds it after Sheet1.
        Gsheet created = new Gsheet(CREDS, url("ensure"), "Data", true);
        assertEquals(List.of("Sheet1", "Data"), created.getSheetNames());
        created.setFields(List.of(new Field("id")));

        // A second open with the flag true finds Data and keeps it: same sheet id in the URL and
        // the id header written above.
        Gsheet kept = new Gsheet(CREDS, url("ensure"), "Data", true);
        assertEquals(created.getUrl(), kept.getUrl());
        assertEquals(List.of("id"), names(kept.getFields()));

        // The fifth argument resets: Data comes back with a new sheet id, hence a new URL, and no
        // header.
        Gsheet reset = new Gsheet(CREDS, url("ensure"), "Data", true, true);
        assertNotEquals(created.getUrl(), reset.getUrl());
        assertEquals(List.of(), reset.getFields());

        // The service will not delete a spreadsheet's last sheet, yet that sheet resets too.
        new Gsheet(CREDS, url("only"), "Sheet1", false).setFields(List.of(new Field("id")));
        // The stub answers a delete of a spreadsheet's only sheet with status 400, yet the reset
        // still leaves the header empty.
        assertEquals(List.of(), new Gsheet(CREDS, url("only"), "Sheet1", true, true).getFields());
    }

    @Test
    void writtenRecordsReadBackInPages() {
        // The records are read back only after this handle is closed at the end of the try block.
        try (Gsheet sheet = new Gsheet(CREDS, url("readWrite"), "Sheet1", false)) {
            sheet.setFields(List.of(new Field("a"), new Field("b"), new Field("c")));
            sheet.write(0, List.of(new Record().set("a", "1").set("b", 2).set("c", "3"),
                    new Record().set("a", "4").set("c", "6"),
                    new Record().set("a", "7")));
        }

        Gsheet sheet = new Gsheet(CREDS, url("readWrite"), "Sheet1", false);
        assertEquals(List.of("a", "b", "c"), names(sheet.getFields()));
        // The count is of the three data rows; the header row is not included.
        assertEquals(3, sheet.getTotalSize());

        List<Record> first = sheet.getRecords(0, 2);
        assertEquals(2, first.size());
        // The integer 2 reads back as the text "2".
        assertEquals("2", first.get(0).get("b"));

        // A page running past the end is cut short: from record 2 only one remains.
        List<Record> last = sheet.getRecords(2, 2);
        assertEquals(1, last.size());
        assertEquals("7", last.get(0).get("a"));
        // The third row ends after a, so the record has no c key at all rather than an empty
        // value.
        assertFalse(last.get(0).containsKey("c"));

        // Starting at the record count gives an empty list, not an error.
        assertEquals(List.of(), sheet.getRecords(3, 2));
    }

    @Test
    void headerStopsAtBlankCellAndRefusesDuplicates() {
        // The empty-named third field leaves a blank header cell between name and extra; flush
        // sends the write without closing the handle.
        new Gsheet(CREDS, url("header"), "Gap", true).setFields(List.of(new Field("id"), new Field("name"), new Field(""), new Field("extra")))
                .write(0, List.of(new Record().set("extra", "x"))).flush();
        Gsheet gap = new Gsheet(CREDS, url("header"), "Gap", false);
        // Header reading stops at the first blank cell, so extra is not a field.
        assertEquals(List.of("id", "name"), names(gap.getFields()));
        // A row with values only past the header's columns reads as none.
        assertEquals(List.of(), gap.getRecords(0, 1));

        // Writing a duplicate header succeeds; only reading it back throws.
        new Gsheet(CREDS, url("header"), "Twice", true).setFields(List.of(new Field("id"), new Field("id")));
        Gsheet twice = new Gsheet(CREDS, url("header"), "Twice", false);
        assertThrows(BusinessException.class, twice::getFields);
    }

    @Test
    void writingPastRow1000GrowsTheGrid() {
        try (Gsheet small = new Gsheet(CREDS, url("grow"), "Small", true)) {
            // The stub's tabs start with 1000 rows and refuse writes beyond them, so 1100 data
            // rows under a header need the grid grown.
            small.setFields(List.of(new Field("n"))).setBufferSize(100);
            // Each write names its start row: i for the i-th record.
            for (int i = 0; i < 1100; i++) small.write(i, List.of(new Record().set("n", i)));
        }
        // One write needing more than 1000 new rows at once.
        List<Record> many = new ArrayList<>();
        // 2500 records under a header need 2501 rows, more than twice the starting 1000, in a
        // single write call.
        for (int i = 0; i < 2500; i++) many.add(new Record().set("n", i));
        try (Gsheet big = new Gsheet(CREDS, url("grow"), "Big", true)) {
            big.setFields(List.of(new Field("n"))).write(0, many);
        }

        Gsheet small = new Gsheet(CREDS, url("grow"), "Small", false);
        // As in the other read-backs, the header is read before getTotalSize and getRecords.
        small.getFields();
        assertEquals(1100, small.getTotalSize());
        // Record 1099 is the last, so the page of 5 yields only it.
        assertEquals("1099", small.getRecords(1099, 5).get(0).get("n"));
        Gsheet big = new Gsheet(CREDS, url("grow"), "Big", false);
        big.getFields();
        assertEquals("2499", big.getRecords(2499, 1).get(0).get("n"));
    }
}
