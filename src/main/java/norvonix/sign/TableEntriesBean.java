package norvonix.sign;

import java.util.List;

import javax.swing.table.TableModel;

/**
 * What Util.getTableEntries hands back: the table shown for selection and the aliases behind its
 * rows, where row i belongs to alias i.
 */
public class TableEntriesBean {

    private TableModel tableModel;
    private List<String> aliases;

    public TableModel getTableModel() {
        return tableModel;
    }

    public void setTableModel(TableModel tableModel) {
        this.tableModel = tableModel;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setAliases(List<String> aliases) {
        this.aliases = aliases;
    }
}
