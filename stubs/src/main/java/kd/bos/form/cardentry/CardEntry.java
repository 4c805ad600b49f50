// Stand-in for the platform host (not the real platform): only what the program calls.
package kd.bos.form.cardentry;

import kd.bos.form.control.EntryGrid;

/** An entry shown as cards: rows are clicked and selected as in a grid. */
public class CardEntry extends EntryGrid {
    /** Sets the row's custom properties (e.g. the image of a card). */
    public void setCustomProperties(String entryKey, int row, java.util.Map<String, Object> properties) {
        record("customProperties row " + row, com.alibaba.fastjson.JSON.toJSONString(properties));
    }
    /** Shows or hides controls inside one card. */
    public void setChildVisible(boolean visible, int row, String... keys) { record("childVisible row " + row + " " + java.util.Arrays.toString(keys), visible); }
}
