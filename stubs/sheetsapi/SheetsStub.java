/*
 * Stand-in for the Google Sheets API v4 REST service, for tests and the example: spreadsheets in
 * memory on localhost, serving only the calls the library makes. Any bearer token is taken;
 * sign-in is not rebuilt.
 */
package sheetsapi;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.sheets.v4.model.AddSheetResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateSpreadsheetResponse;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesRequest;
import com.google.api.services.sheets.v4.model.BatchUpdateValuesResponse;
import com.google.api.services.sheets.v4.model.GridProperties;
import com.google.api.services.sheets.v4.model.Request;
import com.google.api.services.sheets.v4.model.Response;
import com.google.api.services.sheets.v4.model.Sheet;
import com.google.api.services.sheets.v4.model.SheetProperties;
import com.google.api.services.sheets.v4.model.Spreadsheet;
import com.google.api.services.sheets.v4.model.SpreadsheetProperties;
import com.google.api.services.sheets.v4.model.ValueRange;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class SheetsStub {
    private static final JsonFactory JSON = GsonFactory.getDefaultInstance();
    /**
     * Only a single cell or cell-to-cell range such as A2 or A2:C10 parses in this stub; the
     * service also takes open ranges such as A:C or A2:C.
     */
    private static final Pattern CELLS = Pattern.compile("([A-Z]+)(\\d+)(?::([A-Z]+)(\\d+))?");

    private final Map<String, Book> books = new HashMap<>();
    private final HttpServer server;

    private static class Book {
        List<Tab> tabs = new ArrayList<>();
        int nextSheetId = 0;
    }

    private static class Tab {
        SheetProperties props;
        List<List<Object>> rows = new ArrayList<>();
    }

    private static class Failure extends RuntimeException {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** Starts on localhost at the port (0 for a free one), holding a new spreadsheet per id. */
    public SheetsStub(int port, String... spreadsheetIds) throws IOException {
        for (String id : spreadsheetIds) {
            Book book = new Book();
            addTab(book, "Sheet1");
            books.put(id, book);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v4/spreadsheets/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new SheetsStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("Sheets stand-in on http://localhost:" + args[0] + "/");
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        Object body;
        try {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Bearer ")) throw new Failure(401, "Request is missing required authentication credential.");
            body = route(exchange);
        } catch (Failure f) {
            code = f.code;
            body = Map.of("error", Map.of("code", f.code, "message", f.getMessage()));
        }
        byte[] out = JSON.toString(body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Object route(HttpExchange exchange) throws IOException {
        String rest = exchange.getRequestURI().getPath().substring("/v4/spreadsheets/".length());
        int slash = rest.indexOf('/');
        String head = slash < 0 ? rest : rest.substring(0, slash);
        String tail = slash < 0 ? "" : rest.substring(slash + 1);
        boolean batch = head.endsWith(":batchUpdate");
        Book book = books.get(batch ? head.substring(0, head.length() - ":batchUpdate".length()) : head);
        if (book == null) throw new Failure(404, "Requested entity was not found.");

        if (batch) return batchUpdate(book, read(exchange, BatchUpdateSpreadsheetRequest.class));
        if (tail.isEmpty()) return spreadsheet(head, book);
        if (tail.equals("values:batchUpdate")) {
            // valueInputOption is ignored here and values are stored as sent, whereas the service
            // parses them under USER_ENTERED.
            for (ValueRange data : read(exchange, BatchUpdateValuesRequest.class).getData()) write(book, data.getRange(), data.getValues());
            return new BatchUpdateValuesResponse().setSpreadsheetId(head);
        }
        String range = tail.substring("values/".length());
        if (range.endsWith(":append")) {
            range = range.substring(0, range.length() - ":append".length());
            List<List<Object>> values = read(exchange, ValueRange.class).getValues();
            Tab tab = tab(book, range);
            // This stub appends after the tab's last row that holds a value, ignoring the range's
            // cells; the service looks for a table within the range and appends after it.
            int last = tab.rows.size();
            while (last > 0 && trim(tab.rows.get(last - 1)).isEmpty()) last--;
            GridProperties grid = tab.props.getGridProperties();
            grid.setRowCount(grid.getRowCount() + values.size());
            write(book, "'" + tab.props.getTitle() + "'!A" + (last + 1), values);
            return Map.of("spreadsheetId", head);
        }
        if (exchange.getRequestMethod().equals("PUT")) {
            write(book, range, read(exchange, ValueRange.class).getValues());
            return Map.of("spreadsheetId", head);
        }
        return get(book, range);
    }

    private Spreadsheet spreadsheet(String id, Book book) {
        List<Sheet> sheets = new ArrayList<>();
        for (Tab tab : book.tabs) sheets.add(new Sheet().setProperties(tab.props));
        // The title sent back is the spreadsheet id in this stub; the service returns the
        // spreadsheet's own title.
        return new Spreadsheet().setSpreadsheetId(id).setProperties(new SpreadsheetProperties().setTitle(id)).setSheets(sheets);
    }

    private BatchUpdateSpreadsheetResponse batchUpdate(Book book, BatchUpdateSpreadsheetRequest body) {
        List<Response> replies = new ArrayList<>();
        // Requests run one by one here, so a failure leaves earlier ones applied; the service
        // applies a batch all or nothing.
        for (Request request : body.getRequests()) {
            if (request.getAddSheet() != null) {
                // New sheets get the next number from 0 here, and any sheetId or grid size sent in
                // addSheet is ignored; the service uses a given sheetId and otherwise picks one
                // itself.
                String title = request.getAddSheet().getProperties().getTitle();
                if (find(book, title) != null) throw new Failure(400, "A sheet with the name \"" + title + "\" already exists.");
                replies.add(new Response().setAddSheet(new AddSheetResponse().setProperties(addTab(book, title).props)));
            } else {
                // Any request other than addSheet is taken as deleteSheet in this stub, whereas
                // the service serves many request kinds.
                Integer sheetId = request.getDeleteSheet().getSheetId();
                if (book.tabs.size() == 1) throw new Failure(400, "You can't remove all the sheets in a document.");
                if (!book.tabs.removeIf(tab -> tab.props.getSheetId().equals(sheetId))) throw new Failure(400, "No grid with id: " + sheetId);
                replies.add(new Response());
            }
        }
        return new BatchUpdateSpreadsheetResponse().setReplies(replies);
    }

    private ValueRange get(Book book, String range) {
        Tab tab = tab(book, range);
        int[] area = area(tab, range);
        List<List<Object>> values = new ArrayList<>();
        for (int r = area[0]; r <= Math.min(area[2], tab.rows.size()); r++) {
            List<Object> row = tab.rows.get(r - 1);
            values.add(trim(row.subList(Math.min(area[1] - 1, row.size()), Math.min(area[3], row.size()))));
        }
        while (!values.isEmpty() && values.get(values.size() - 1).isEmpty()) values.remove(values.size() - 1);
        ValueRange result = new ValueRange().setRange(range).setMajorDimension("ROWS");
        return values.isEmpty() ? result : result.setValues(values);
    }

    private void write(Book book, String range, List<List<Object>> values) {
        Tab tab = tab(book, range);
        int[] area = area(tab, range);
        int width = values.stream().mapToInt(List::size).max().orElse(0);
        GridProperties grid = tab.props.getGridProperties();
        if (area[0] + values.size() - 1 > grid.getRowCount() || area[1] + width - 1 > grid.getColumnCount()) {
            throw new Failure(400, "Range (" + range + ") exceeds grid limits. Max rows: " + grid.getRowCount() + ", max columns: " + grid.getColumnCount());
        }
        for (int i = 0; i < values.size(); i++) {
            while (tab.rows.size() < area[0] + i) tab.rows.add(new ArrayList<>());
            List<Object> row = tab.rows.get(area[0] + i - 1);
            for (int j = 0; j < values.get(i).size(); j++) {
                while (row.size() < area[1] + j) row.add("");
                row.set(area[1] + j - 1, values.get(i).get(j));
            }
        }
    }

    /** The 1-based first row, first column, last row and last column that a range names. */
    private static int[] area(Tab tab, String range) {
        int bang = range.lastIndexOf('!');
        GridProperties grid = tab.props.getGridProperties();
        if (bang < 0) return new int[] {1, 1, grid.getRowCount(), grid.getColumnCount()};
        Matcher m = CELLS.matcher(range.substring(bang + 1));
        if (!m.matches()) throw new Failure(400, "Unable to parse range: " + range);
        int row = Integer.parseInt(m.group(2));
        int col = column(m.group(1));
        if (m.group(3) == null) return new int[] {row, col, row, col};
        return new int[] {row, col, Integer.parseInt(m.group(4)), column(m.group(3))};
    }

    private static int column(String letters) {
        int col = 0;
        for (char ch : letters.toCharArray()) col = col * 26 + (ch - 'A' + 1);
        return col;
    }

    /** The row without its trailing empty cells, as the service sends it. */
    private static List<Object> trim(List<Object> row) {
        int end = row.size();
        while (end > 0 && (row.get(end - 1) == null || row.get(end - 1).toString().isEmpty())) end--;
        return new ArrayList<>(row.subList(0, end));
    }

    private Tab tab(Book book, String range) {
        int bang = range.lastIndexOf('!');
        String name = bang < 0 ? range : range.substring(0, bang);
        if (name.startsWith("'") && name.endsWith("'") && name.length() > 1) name = name.substring(1, name.length() - 1).replace("''", "'");
        Tab tab = find(book, name);
        if (tab == null) throw new Failure(400, "Unable to parse range: " + range);
        return tab;
    }

    private static Tab find(Book book, String title) {
        return book.tabs.stream().filter(tab -> tab.props.getTitle().equalsIgnoreCase(title)).findFirst().orElse(null);
    }

    private static Tab addTab(Book book, String title) {
        Tab tab = new Tab();
        tab.props = new SheetProperties().setSheetId(book.nextSheetId++).setTitle(title)
                .setGridProperties(new GridProperties().setRowCount(1000).setColumnCount(26));
        book.tabs.add(tab);
        return tab;
    }

    private static <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        return JSON.fromInputStream(in, StandardCharsets.UTF_8, type);
    }
}
