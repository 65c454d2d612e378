/*
 * Checks two GsheetUtils helpers without any network: id extraction from a URL, including the
 * BusinessException for a URL lacking /spreadsheets/d/, and column letters across the Z to AA
 * rollover.
 */
package com.raldefen.common.gsheet;

import com.raldefen.common.core.exception.BusinessException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class GsheetUtilsTest {
    @Test
    void spreadsheetIdComesFromTheUrl() {
        // The id keeps its hyphen and underscore and stops before /edit.
        assertEquals("1aB-c_9", GsheetUtils.getSpreadsheetIdFromUrl("https://docs.google.com/spreadsheets/d/1aB-c_9/edit#gid=42"));
        assertThrows(BusinessException.class, () -> GsheetUtils.getSpreadsheetIdFromUrl("https://docs.google.com/document/1aB/edit"));
    }

    @Test
    void columnLettersRollOverAfterZ() {
        assertEquals("Z", GsheetUtils.convertColNumToAlpha(26));
        assertEquals("AA", GsheetUtils.convertColNumToAlpha(27));
    }
}
