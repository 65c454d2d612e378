/*
 * Reads and writes records on one sheet of a spreadsheet through the Sheets v4 API, treating row 1
 * as a header of field names and each later row as one record. The constructor loads the
 * spreadsheet's sheet list once, can create or recreate the named sheet, and then resolves the
 * sheet name used in every range and the id used in the url. Reading starts with getFields, which
 * fills fields and totalSize; getRecords depends on both. Writing starts with setFields, which
 * writes the header. After that, write queues records by row index and flush sends them as one
 * batch, growing the grid first when a target row is past 1000; close flushes whatever is still
 * queued.
 */
package com.raldefen.common.gsheet;

import com.raldefen.common.core.exception.BusinessException;
import com.raldefen.common.core.model.Field;
import com.raldefen.common.core.model.Pair;
import com.raldefen.common.core.model.Record;
import com.raldefen.common.core.type.TypeUtils;
import com.raldefen.common.core.utils.Dtils;
import com.google.api.services.sheets.v4.Sheets;
import com.google.api.services.sheets.v4.model.AddSheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.DeleteSheetRequest;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Response;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.ValueRange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class Gsheet implements AutoCloseable {
    private Sheets sheetsApi;
    private String spreadsheetId;
    private String sheetName;
    /**
     * Header field names in column order. The value is null until getFields or setFields runs, and
     * getRecords and convertToRow both index into it by column.
     */
    private List<Field> fields;
    /**
     * Number of data rows below the header, as counted by getFields from the rows the API
     * returned; it stays 0 until then.
     */
    private int totalSize;
    private String url;
    /**
     * Pending writes, each a zero-based data row index paired with the record to put there.
     */
    private List<Pair<Integer, Record>> buffer = new ArrayList<>();
    /**
     * Size at which write flushes on its own. The check runs only after a whole list has been
     * queued, so the buffer can grow past this number.
     */
    private int bufferSize = 900;
    private int sheetId = 0;
    /**
     * Cached sheet names and ids. addSheet appends to it and deleteSheet reloads it, so getSheetId
     * can answer without a request.
     */
    private SpreadsheetInfo spreadsheetInfo;

    /**
     * @param creds       - Google credentials to be used
     * @param url         - Spreadsheet url
     * @param sheetName   - If null, sheetId of first sheet is used
     * @param ensureSheet - If true, provided sheetName is created if not there
     */
    public Gsheet(GoogleCreds creds, String url, String sheetName, boolean ensureSheet) {
        this(creds, url, sheetName, ensureSheet, false);
    }

    /**
     * @param creds       - Google credentials to be used
     * @param url         - Spreadsheet url
     * @param sheetName   - If null, sheetId of first sheet is used
     * @param ensureSheet - If true, provided sheetName is created if not there
     * @param resetSheet  - If true, existing sheet is deleted and created new
     */
    public Gsheet(GoogleCreds creds, String url, String sheetName, boolean ensureSheet, boolean resetSheet) {

        this.url = url;
        this.spreadsheetId = GsheetUtils.getSpreadsheetIdFromUrl(url);
        this.sheetsApi = GsheetUtils.getSheetsApi(creds);
        this.sheetName = sheetName;

        // Must run before ensureSheet and getSheetId, because both search this cached list.
        initSpreadsheetInfo();

        // A blank name skips creation, since the first existing sheet is taken instead.
        if (ensureSheet && Dtils.isNotBlank(sheetName)) {
            ensureSheet(sheetName, resetSheet);
        }

        // With no sheet name the first sheet is used, by its name and id.
        if (Dtils.isBlank(sheetName)) this.sheetName = spreadsheetInfo.getSheets().get(0).getSheetName();
        // The named sheet must exist by now: if it does not, getSheetId gives null, and unboxing
        // null into the int field throws a NullPointerException.
        this.sheetId = getSheetId(this.sheetName);

        // The given url is replaced by one built from the spreadsheet id and this sheet's id.
        this.url = GsheetUtils.getSpreadsheetUrl(spreadsheetId, this.sheetId);
    }

    private void initSpreadsheetInfo() {
        this.spreadsheetInfo = GsheetUtils.getSpreadsheetInfo(sheetsApi, spreadsheetId);
    }

    private String getSheetRange() {
        // Quotes the name for A1 notation and doubles any single quote inside it, so names with
        // spaces or quotes still parse; for example, Team's list becomes 'Team''s list'.
        return "'" + this.sheetName.replace("'", "''") + "'";
    }

    private String getSheetRangePrefix() {
        return getSheetRange() + "!";
    }

    private String getRange(String suffix) {
        return getSheetRangePrefix() + suffix;
    }

    public String getSpreadsheetTitle() {
        return spreadsheetInfo.getSpreadsheetTitle();
    }

    public Integer getSheetId(String sheetName) {
        // Uses an exact, case-sensitive match on the cached names and returns the first hit, or
        // null when no sheet has that name.
        SheetInfo sheetInfo = spreadsheetInfo.getSheets().stream().filter(s -> s.getSheetName().equals(sheetName)).findFirst().orElse(null);
        return sheetInfo == null ? null : sheetInfo.getSheetId();
    }

    /**
     * Get header fields, lazy initialized at first call
     * @return
     */
    public List<Field> getFields() {
        // Cached after the first call, so a later change to the header on the sheet is not seen.
        if (this.fields != null) return this.fields;

        // Header not there, get header
        try {
            // Assigned before the request, so if the read fails, a later call returns this empty
            // list instead of reading again.
            this.fields = Dtils.listOf();
            // Reads the whole sheet, data rows included, only to take the first row and the row
            // count.
            ValueRange readResult = sheetsApi.spreadsheets().values().get(spreadsheetId, getSheetRange()).execute();
            List<List<Object>> values = readResult.getValues();

            if(values != null && !values.isEmpty()) {
                // Counts the rows after the header; for example, 11 returned rows give a totalSize
                // of 10.
                this.totalSize = values.size() - 1;
                List<Object> headerRow = values.get(0);
                for (Object value : headerRow) {
                    String strVal = TypeUtils.toString(value);
                    // The header ends at the first blank cell, so any columns after a gap do not
                    // become fields.
                    if (Dtils.isBlank(strVal)) break;
                    fields.add(new Field(strVal));
                }
            }
        } catch (IOException e) {
            throw new RuntimeException("Error while reading the header row", e);
        }

        Dtils.ensureNoDuplicates("Gsheet " + url, fields);
        return fields;
    }

    public int getTotalSize() {
        return this.totalSize;
    }

    public List<Record> getRecords(int startingRow, int numberOfRows) {
        // startingRow is zero-based over data rows and needs getFields to have run first; a start
        // at or past totalSize sends no request.
        if (startingRow >= totalSize) return new ArrayList<>();

        String lastColumn = GsheetUtils.convertColNumToAlpha(this.fields.size());
        // Data row 0 is sheet row 2, because sheet rows are numbered from 1 and the header takes
        // row 1.
        int startingRowIndex = startingRow + 2;

        // For example, startingRow 0 with numberOfRows 100 and three fields gives A2:C101.
        String range = "A" + startingRowIndex + ":" + lastColumn + (startingRowIndex + numberOfRows - 1);

        try {
            ValueRange readResult = sheetsApi.spreadsheets().values().get(spreadsheetId, getSheetRangePrefix() + range).execute();
            List<List<Object>> rows = readResult.getValues();
            // The API sends no values when every cell read is empty.
            if (rows == null) return new ArrayList<>();

            List<Record> records = new ArrayList<>();
            for(List<Object> row : rows) {
                Record record = new Record();
                // The API leaves out trailing empty cells, so a row can be shorter than fields;
                // the fields past its end are simply not set on the record.
                for (int i = 0; i < row.size(); i++) {
                    record.set(fields.get(i).getName(), Dtils.nullIfEmpty(TypeUtils.toString(row.get(i))));
                }
                records.add(record);
            }

            return records;

        } catch (IOException e) {
            throw new RuntimeException("Error while reading records " + e.getMessage(), e);
        }

    }

    @Override
    public void close() {
        // Sends any queued records, so try-with-resources does not lose writes that never reached
        // bufferSize.
        flush();
    }

    public Gsheet setFields(List<Field> fields) {
        // Replaces the cached fields and writes them to row 1 at once; call it before write so
        // that convertToRow has columns to fill.
        this.fields = fields;
        writeHeader();
        return this;
    }

    public String getSpreadsheetId() {
        return spreadsheetId;
    }

    public String getSheetName() {
        return sheetName;
    }

    public String getUrl() {
        return url;
    }

    /**
     * startRowIndex is the zero-based data row of the first record, and the rest follow in order.
     * For example, index 5 with three records targets sheet rows 7 to 9 at flush.
     */
    public Gsheet write(int startRowIndex, List<Record> recordsBuffer) {
        for(Record record : recordsBuffer) {
            buffer.add(new Pair(startRowIndex, record));
            startRowIndex++;
        }
        // Only this size check sends anything here; smaller batches wait for flush or close.
        if (buffer.size() >= bufferSize) flush();
        return this;
    }

    private void writeHeader() {
        List<Object> header = new ArrayList<>();
        for (Field field : fields) {
            header.add(field.getName());
        }

        try {
            // Writes one row holding every field name, starting at A1 and going right. RAW stores
            // the names as text without parsing them.
            ValueRange body = new ValueRange().setValues(Arrays.asList(header));
            sheetsApi.spreadsheets().values().update(spreadsheetId, getRange("A1"), body)
                    .setValueInputOption("RAW")
                    .execute();
        } catch (Exception e) {
            throw new RuntimeException("Error while writing header to Gsheet id " + spreadsheetId + ". " + e.getMessage(), e);
        }
    }

    public Gsheet flush() {
        if (buffer.isEmpty()) return this;

        // Row Index starts from 0, row starts from 1, header row is first
        List<ValueRange> data = new ArrayList<>();
        // Each record gets its own ValueRange anchored at column A, so rows that are not next to
        // each other can go in one request.
        for(Pair<Integer, Record> pair : buffer) {
            List<List<Object>> rows = new ArrayList<>();
            rows.add(convertToRow(pair.getRight()));
            data.add(new ValueRange().setRange(getRange("A" + (pair.getLeft() + 2))).setValues(rows));
        }

        BatchUpdateValuesRequest batchBody = new BatchUpdateValuesRequest().setValueInputOption("RAW").setData(data);

        try {

            // Only the highest target row matters for growing the grid; for example, a largest
            // index of 1200 needs sheet row 1202.
            Pair<Integer, Record> pair = buffer.stream().max(TypeUtils.compare(v -> v.getLeft())).orElse(null);
            // Targets at or below row 1000 skip the grid check and the extra request it costs.
            if (pair != null && pair.getLeft() + 2 > 1000) ensureRows(pair.getLeft() + 2);

            sheetsApi.spreadsheets().values().batchUpdate(spreadsheetId, batchBody).execute();

            // Cleared only after the batch succeeds, so after a failure the queue is kept for
            // another flush.
            buffer.clear();
            return this;
        } catch (Exception e) {
            throw new RuntimeException("Error while writing data to Gsheet id " + spreadsheetId + ". " + e.getMessage(), e);
        }
    }

    public void ensureSheet(String sheetName, boolean resetSheet) {
        try {
            // Deleting first means the following add creates an empty sheet under the same name
            // with a new sheetId. The last sheet cannot be deleted, so a placeholder stands in.
            boolean onlySheet = resetSheet && getSheetNames().equals(List.of(sheetName));
            if (onlySheet) addSheet(sheetName + "~");
            if(resetSheet) deleteSheet(sheetName);
            this.addSheet(sheetName);
            if (onlySheet) deleteSheet(sheetName + "~");
        } catch (Exception e) {
            // addSheet's wrapped message carries the API error text, so a name clash is recognised
            // by that text and ignored; other errors propagate.
            if (!e.getMessage().contains("already exists")) throw e;
        }
    }

    public int addSheet(String sheetName) {
        try {
            AddSheetRequest addSheetRequest = new AddSheetRequest();
            addSheetRequest.setProperties(new SheetProperties().setTitle(sheetName));

            BatchUpdateSpreadsheetRequest batchRequest = new BatchUpdateSpreadsheetRequest();
            batchRequest.setRequests(new ArrayList<>());
            batchRequest.getRequests().add(new Request().setAddSheet(addSheetRequest));

            BatchUpdateSpreadsheetResponse resp = sheetsApi.spreadsheets().batchUpdate(spreadsheetId, batchRequest).execute();
            // The first reply answers the single request and carries the sheet id the API
            // assigned.
            int sheetId = resp.getReplies().get(0).getAddSheet().getProperties().getSheetId();

            // Updates the cache locally instead of reloading it, which saves a request.
            spreadsheetInfo.getSheets().add(new SheetInfo().setSheetName(sheetName).setSheetId(sheetId));

            return sheetId;
        } catch (Exception e) {
            throw new RuntimeException("Error adding new sheet " + sheetName + ". " + e.getMessage(), e);
        }

    }

    public void deleteSheet(String sheetName) {
        Integer sheetId = getSheetId(sheetName);
        // A name that is not in the cache is ignored without any request.
        if (sheetId == null) return;

        try {
            DeleteSheetRequest deleteSheetRequest = new DeleteSheetRequest();
            deleteSheetRequest.setSheetId(sheetId);

            BatchUpdateSpreadsheetRequest batchRequest = new BatchUpdateSpreadsheetRequest();
            batchRequest.setRequests(new ArrayList<>());
            batchRequest.getRequests().add(new Request().setDeleteSheet(deleteSheetRequest));
            sheetsApi.spreadsheets().batchUpdate(spreadsheetId, batchRequest).execute();

            // Reloads the whole list from the API so the removed sheet drops out of the cache.
            initSpreadsheetInfo();

        } catch (Exception e) {
            throw new RuntimeException("Error deleting sheet " + sheetName + ". " + e.getMessage(), e);
        }
    }

    private List<Object> convertToRow(Record rec) {
        // Columns follow the order of fields, not the record's own order, and there is one entry
        // per field even when the record lacks that name.
        List<Object> row = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Object value = rec.get(field.getName());
            row.add(Dtils.emptyIfNull(TypeUtils.toString(value)));
        }
        return row;
    }

    public int getBufferSize() {
        return bufferSize;
    }

    public Gsheet setBufferSize(int bufferSize) {
        // Takes effect at the next write; a value of 0 or less makes every write flush.
        this.bufferSize = bufferSize;
        return this;
    }

    public SpreadsheetInfo getSpreadsheetInfo() {
        return spreadsheetInfo;
    }

    public List<String> getSheetNames() {
        return getSpreadsheetInfo().getSheets().stream().map(s -> s.getSheetName()).collect(Collectors.toList());
    }

    private void ensureRows(int rows) {
        try {
            // Fetches sheet properties only, without cell data, to read the grid's current row
            // count.
            Spreadsheet spreadsheet = sheetsApi.spreadsheets().get(spreadsheetId)
                    .setIncludeGridData(false)
                    .execute();

            // Unlike getSheetId, this match ignores case.
            Sheet targetSheet = spreadsheet.getSheets().stream().filter(sheet -> sheet.getProperties().getTitle().equalsIgnoreCase(sheetName))
                    .findFirst().orElse(null);

            if (targetSheet == null) throw new BusinessException("Sheet [" + sheetName + "] not found in spreadsheetId [" + spreadsheetId + "] to expand rows");

            int currentRows = targetSheet.getProperties().getGridProperties().getRowCount();

            // For example, a grid of 1000 rows and a need for row 1202 adds max(1000, 202) = 1000
            // rows, giving 2000.
            if (currentRows < rows) {
                List<List<Object>> dataRows = new ArrayList<>();
                // Appending single-cell blank rows with INSERT_ROWS adds that many rows below the
                // data; the grid grows by 1000 rows, or by as many as the write needs if more.
                for (int i = 0; i < Math.max(1000, rows - currentRows); i++) {
                    dataRows.add(Dtils.listOf(""));
                }

                sheetsApi.spreadsheets().values()
                        .append(spreadsheetId, getRange("A1"), new ValueRange().setValues(dataRows))
                        .setInsertDataOption("INSERT_ROWS")
                        .setValueInputOption("RAW")
                        .execute();


            }

        } catch (Exception e) {
            // Any failure, including the not-found BusinessException, reaches the caller wrapped
            // in a RuntimeException.
            throw new RuntimeException("Exception while getting sheet info for " + spreadsheetId, e);
        }
    }
}
