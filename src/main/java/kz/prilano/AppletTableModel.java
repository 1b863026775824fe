package kz.prilano;

import javax.swing.table.DefaultTableModel;

/**
 * Read-only table model; JTable never opens an editor, setValueAt still works.
 */
public class AppletTableModel extends DefaultTableModel{

    @Override
    public boolean isCellEditable(int rowIndex, int colIndex) {
        return false;   //Disallow the editing of any cell
    }

}
