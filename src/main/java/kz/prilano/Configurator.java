/*
 * Shows the profiles and keys of the Tumar CSP in a Swing panel and runs key and certificate
 * operations from right-click menus on its two tables. getGuiTumarCspInfo builds a profiles table
 * and a keys table; choosing a profile reloads the keys table from that profile's key store, and
 * choosing a key row records its serial number, status and RSA flag. These choices are kept in
 * shared fields that every menu action reads, so a row must be selected or right-clicked before an
 * action runs. Each menu item sends its action command to one dispatcher built in addItem. The
 * dispatcher either calls the CSP or PKCS helpers directly or passes through the password, file
 * dialog and save helpers.
 */
package kz.prilano;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableModel;

import kz.prilano.core.UtilCM;
import kz.prilano.file.FileSystemFunctions;
import kz.prilano.functions.CSPInfoFunctions;
import kz.prilano.functions.KeyStoreFunctions;
import kz.prilano.functions.PKCSFunctions;
import kz.prilano.functions.ProfileFunctions;
import kz.prilano.tumarcsp.LibraryWrapper;
import kz.prilano.tumarcsp.TumarCspFunctions;
import kz.prilano.tumarcsp.params.StoreObjectParam;

/**
 * One instance owns the widgets, the table models and the current selection, so it must be used
 * from the Swing event thread that drives its listeners.
 */
public class Configurator {

	// контейнер
	private Container container = null;
	
	/**
	 * Both tables stay null until getGuiTumarCspInfo runs; the popup adapter compares clicked
	 * components against them.
	 */
	private JTable profileTable = null;
	private JTable keysTable = null;
	
	/**
	 * Column layouts are fixed by getProfilesModel and getKeysModel, and the handlers read cells
	 * by those column positions.
	 */
	private AppletTableModel profilesModel = null;
	private AppletTableModel keysModel = null;
	
	/**
	 * Helpers are created in the constructor and used for the whole life of the instance.
	 */
	private ProfileFunctions profileFunctions = null;
	private KeyStoreFunctions keyStoreFunctions = null;
	private CSPInfoFunctions cspInfoFunctions = null;
	private PKCSFunctions pkcsFunctions = null;
	private FileSystemFunctions fileSystemFunctions = null;
	
	/**
	 * Shared selection state: the short profile name from column 0 of the profiles table, and the
	 * data-type text from column 0 of a right-clicked key row.
	 */
	private String selectedProfilePopup = null;
	private String selectedKeyPopup = null;
	/**
	 * Set only by KeysTableSelectionHandler; when true, the keys popup also offers the two PKCS#12
	 * OpenSSL exports.
	 */
	private Boolean isSelectedRsaKeyPopup = false;
	/**
	 * Serial number and status of the selected key row, taken from columns 3 and 2; export, delete
	 * and certificate actions work on this serial number.
	 */
	private String selectedSnPopup = null;
	private String selectedStatus = null;
	
	/**
	 * Data-type labels written into column 0 of the keys table; the popup compares against them to
	 * decide which export items to offer.
	 */
	private final static String KEY = "Ключ";
	private final static String KEY_AND_CERTIFICATE = "Ключ и сертификат";
	private final static String KEY_AND_CERTIFICATE_CHAIN = "Ключ и цепочка сертификатов";
	
	/**
	 * Labels for the status column (key state null, 0 or 1) and for the exportable column (0 is
	 * NO, 1 is YES); other state values are shown as raw numbers.
	 */
	private final static String UNKNOWN = "Неизвестно";
	private final static String ACTIVE_KEY = "Активный";
	private final static String NEW_KEY = "Новый";
	
	private final static String YES = "Да";
	private final static String NO = "Нет";
	
	/**
	 * Key store of the profile last loaded by refreshKeysModel; exportCert reads certificates from
	 * it by serial number.
	 */
	private KeyStore selectedKeyStore = null;
	
	// main popup menus
	private JPopupMenu popupMenuProfileTable = null;
	/**
	 * Rebuilt on every right-click in the keys table, so its items always match the row under the
	 * cursor.
	 */
	private JPopupMenu popupMenuKeysTable = null;
	
	// additional menu
	private JMenu menuKeysTableExtra = null;
    
	/**
	 * Created on first use and then reused by getProfileCreateDialog.
	 */
	private JDialog createProfileDialog = null;
	

	/**
	 * Creates only the helpers; no widgets exist until getGuiTumarCspInfo is called.
	 */
	public Configurator(Container container) {
		this.profileFunctions = new ProfileFunctions();
		this.keyStoreFunctions = new KeyStoreFunctions();
		this.cspInfoFunctions = new CSPInfoFunctions();
		this.pkcsFunctions = new PKCSFunctions();
		this.fileSystemFunctions = new FileSystemFunctions();
		this.container = container;
	}
	
	
    /**
     * Builds the two labelled, scrolling tables in a vertical box, attaches selection and popup
     * listeners, then fills the profiles table and leaves the keys table empty. It must run before
     * either refresh method, because both return at once while the models are null.
     */
    public void getGuiTumarCspInfo() {
    	
    	JPanel listPane = new JPanel();
        listPane.setLayout(new BoxLayout(listPane, BoxLayout.PAGE_AXIS));
        
        // profiles table
        JLabel labelProfiles = new JLabel("Список ключевых профайлов");
        // The table getters build a table over the lazily created model; the refresh methods fill
        // that same model later.
        profileTable = getProfilesTable();
        ListSelectionModel listSelectionModelProfiles =
        	profileTable.getSelectionModel();
        profileTable.setSelectionModel(listSelectionModelProfiles);
        // Selecting a profile row reloads the keys table, and single selection keeps the shared
        // fields tied to one row.
        listSelectionModelProfiles.addListSelectionListener(new ProfileTableSelectionHandler());
        profileTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        labelProfiles.setLabelFor(profileTable);
        listPane.add(labelProfiles);
        JScrollPane scrollProfiles = new JScrollPane(profileTable);
        listPane.add(scrollProfiles);
        
        // keys table
        JLabel labelKeys = new JLabel("Список ключей");
        keysTable = getKeysTable();
        ListSelectionModel listSelectionModelKeys =
        	keysTable.getSelectionModel();
        keysTable.setSelectionModel(listSelectionModelKeys);
        listSelectionModelKeys.addListSelectionListener(new KeysTableSelectionHandler());
        keysTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        labelKeys.setLabelFor(keysTable);
        listPane.add(labelKeys);
        JScrollPane scrollKeys = new JScrollPane(keysTable);
        listPane.add(scrollKeys);
        
        // The whole panel goes into the container given to the constructor, which is also the
        // parent of every message dialog.
        container.add(listPane);

        // init main popup menu
        popupMenuProfileTable = new JPopupMenu("Popup");
        // The profile menu is static; only the keys menu is rebuilt on each click.
        addItem(popupMenuProfileTable, "Создать профайл", "createProfile", null);
        addItem(popupMenuProfileTable, "Удалить профайл", "deleteProfile", null);
        
        popupMenuKeysTable = new JPopupMenu("Popup");
        
        // The "Дополнительно" submenu holds the delete actions and is emptied and refilled
        // together with the keys popup.
        menuKeysTableExtra = new JMenu("Дополнительно");
        
        // Right-button presses are handled here for both tables. The clicked component is matched
        // to a table by comparing hash codes.
        class TablePopupAdapter extends MouseAdapter {
			@Override
			public void mousePressed(MouseEvent e) {
				
				// process popup menu
				if (e.getButton() == MouseEvent.BUTTON3) {
					Point p = e.getPoint();
					
					// select the cell under the cursor before showing the menu
					int columnNumber = ((JTable) e.getComponent()).columnAtPoint(p);
					// Setting the row selection first makes the selection listeners update the
					// shared fields for the clicked row before the menu is built, so the RSA flag
					// and serial number belong to that row.
					int rowNumber = ((JTable) e.getComponent()).rowAtPoint(p);
					if (columnNumber != -1 && rowNumber != -1) {
						((JTable) e.getComponent()).setColumnSelectionInterval(columnNumber, columnNumber);
						((JTable) e.getComponent()).setRowSelectionInterval(rowNumber, rowNumber);
					}
					
					// "Профили" table popup
					if (e.getComponent().hashCode() == profileTable.hashCode()) {
						// The profile name comes from column 0, and the keys table is reloaded for
						// it before the profile menu opens.
						selectedProfilePopup = (String) ((JTable) e.getComponent()).getValueAt(rowNumber, 0);
						refreshKeysModel(selectedProfilePopup);
						popupMenuProfileTable.show(e.getComponent(), e.getX(), e.getY());
					} else if (e.getComponent().hashCode() == keysTable.hashCode()) {
						
						// Column 0 holds one of KEY, KEY_AND_CERTIFICATE or
						// KEY_AND_CERTIFICATE_CHAIN; the menu items below depend on which one it
						// is. For example, a KEY row gets no certificate or PKCS#12 export items,
						// while a chain row gets all of them.
						selectedKeyPopup = (String) ((JTable) e.getComponent()).getValueAt(rowNumber, 0);
						
						// init main popup menu
						popupMenuKeysTable.removeAll();
						
						// init additional menu
				        menuKeysTableExtra.removeAll();
				        
				        // Import and PKCS#8 export are offered for every row, whatever its data
				        // type.
				        addItem(popupMenuKeysTable, "Импортировать ключ (PKCS#12/PKCS#8)", "importPkcs", null);
			        
				        addItem(popupMenuKeysTable, "Экспортировать ключ (PKCS#8)", "exportPkcs8", null);
			        
				        // если есть ключ и сертификат
				        if (selectedKeyPopup.equals(KEY_AND_CERTIFICATE) || 
				        		selectedKeyPopup.equals(KEY_AND_CERTIFICATE_CHAIN)) {
					        
					        addItem(popupMenuKeysTable, "Экспортировать ключ (PKCS#12)", "exportPkcs12", null);
					        // Export PKCS#12 OpenSSL only with RSA Key
					        if (isSelectedRsaKeyPopup) {
						        addItem(popupMenuKeysTable, "Экспортировать ключ (PKCS#12 OpenSSL)", 
						        		"exportPkcs12OpenSsl", null);
						        addItem(popupMenuKeysTable, "Экспортировать ключ (PKCS#12 OpenSSL Server)", 
						        		"exportPkcs12OpenSslServer", null);
					        }
				        }
				        
				        // Certificate imports are always offered, and certificate exports only
				        // when the row has a certificate or chain; exportCert and
				        // exportPkcs7CertChain read the loaded key store or call the PKCS helpers.
				        popupMenuKeysTable.addSeparator();
			        
				        addItem(popupMenuKeysTable, "Импортировать сертификат", "importCert", null);
			        
			        	addItem(popupMenuKeysTable, "Импортировать сертификат УЦ", "importCertCa", null);
				        
				        // если есть ключ и сертификат
				        if (selectedKeyPopup.equals(KEY_AND_CERTIFICATE) || 
				        		selectedKeyPopup.equals(KEY_AND_CERTIFICATE_CHAIN)) {
				        
				        	addItem(popupMenuKeysTable, "Экспортировать сертификат", "exportCert", null);
				        }
				        
				        // если есть цепочка сертификатов
				        if (selectedKeyPopup.equals(KEY_AND_CERTIFICATE_CHAIN)) {
						        addItem(popupMenuKeysTable, "Экспортировать сертификат УЦ", "exportCertCa", null);
						        addItem(popupMenuKeysTable, "Экспортировать цепочку сертификатов", "exportPkcs7CertChain", null);
				        }
				        
				        popupMenuKeysTable.addSeparator();
				        
				        
				        // Delete actions sit in the submenu, which is added to the popup only
				        // after it has been refilled.
				        addItem(menuKeysTableExtra, "Удалить ключ", "deleteKey", null);
				        addItem(menuKeysTableExtra, "Удалить все ключи", "deleteAllKeys", null);
				        
				        menuKeysTableExtra.addSeparator();
				        
				        menuKeysTableExtra.addSeparator();
				        
				        popupMenuKeysTable.add(menuKeysTableExtra);
				        
				        popupMenuKeysTable.addSeparator();
				        
				        // Refresh reloads the keys of the current profile without changing the
				        // profile selection.
				        addItem(popupMenuKeysTable, "Обновить список", "refreshList", null);
				        
				        // show popup menu
						popupMenuKeysTable.show(e.getComponent(), e.getX(), e.getY());
					}
				}
			}
		}
		
		// A separate adapter instance serves each table; both share the same branching code.
		profileTable.addMouseListener(new TablePopupAdapter());
		keysTable.addMouseListener(new TablePopupAdapter());
		
		// Profiles are filled now; the keys table stays empty until a profile is selected.
		refreshProfilesModel();
		
		refreshKeysModel(null);
		
    }
    

	/**
	 * Keeps selectedProfilePopup equal to column 0 of the selected profile row, or null when
	 * nothing is selected, and reloads the keys table each time. Intermediate events from drag
	 * selection are skipped.
	 */
	class ProfileTableSelectionHandler implements ListSelectionListener {
	    public void valueChanged(ListSelectionEvent e) {
	        if (e.getValueIsAdjusting() == false) {
		    	ListSelectionModel lsm = (ListSelectionModel) e.getSource();
	            if (lsm.getMinSelectionIndex() >= 0) {
	            	selectedProfilePopup = (String) profileTable.getValueAt(lsm.getMinSelectionIndex(), 0);
	            }
	            else {
	            	// none selection
	            	selectedProfilePopup = null;
	            }
	            // A null profile name empties the keys table, because refreshKeysModel loads
	            // nothing for it.
	            refreshKeysModel(selectedProfilePopup);
	        }
	    }
	}
	
	/**
	 * Records the serial number and status of the selected key row and derives the RSA flag from
	 * the serial number length.
	 */
	class KeysTableSelectionHandler implements ListSelectionListener {
	    public void valueChanged(ListSelectionEvent e) {
	        if (e.getValueIsAdjusting() == false) {
		    	ListSelectionModel lsm = (ListSelectionModel) e.getSource();
	            if (lsm.getMinSelectionIndex() >= 0) {
	            	selectedSnPopup = (String) keysTable.getValueAt(lsm.getMinSelectionIndex(), 3);
	            	selectedStatus = (String) keysTable.getValueAt(lsm.getMinSelectionIndex(), 2);
	            }
	            else {
	            	// none selection
	            	selectedSnPopup = null;
	            	selectedStatus = null;
	            }
	            // The flag is reset before the check, so a new selection never keeps the flag of
	            // the previous row. For example, a serial number that is 40 characters long after
	            // trimming sets it to true, and one of 32 characters leaves it false.
	            isSelectedRsaKeyPopup = false;
	            // a 40-character serial number marks an RSA key
		        if (selectedSnPopup != null && 
		        		selectedSnPopup.trim().length() == 40) {
		        	isSelectedRsaKeyPopup = true;
		        }
	        }
	    }
	}
    
    
    /**
     * Returns a new table over the profiles model while the field is still null; the caller stores
     * the result in the field.
     */
    private JTable getProfilesTable() {
    	if (profileTable == null) {
            return new JTable(getProfilesModel());        		
    	} else {
    		return profileTable;
    	}
    }
    
    
    /**
     * Creates the five-column profiles model once; refreshProfilesModel fills it with rows in the
     * same column order.
     */
    private DefaultTableModel getProfilesModel() {
    	if (profilesModel == null) {
    		profilesModel = new AppletTableModel();
    		profilesModel.addColumn("Имя профайла");
    		profilesModel.addColumn("Тип");
    		profilesModel.addColumn("Устройство хранения");
    		profilesModel.addColumn("Параметр устройства хранения");
    		profilesModel.addColumn("Имя контейнера");
    	}
    	return profilesModel;
    }
    
    
    /**
     * Rebuilds every profile row from the CSP profile list. When listing the profiles throws an
     * encoding exception, the table stays empty.
     */
    private void refreshProfilesModel() {
    	
    	if (profilesModel == null) {
    		return;
    	}
    	
    	// The data vector is cleared directly, so the change event is needed for the table to drop
    	// its old rows before the new ones arrive.
    	profilesModel.getDataVector().removeAllElements();
    	profilesModel.fireTableDataChanged();
    	
    	List<String> profileNames = null;
    	
    	// get profile names
		try {
			profileNames = profileFunctions.getProfiles();
		} catch (UnsupportedEncodingException e) {
			return;
		}
		
       	// add values to the model
		String type = null;
		String storage = null;
		String storageParam = null;
		String containerName = null;
		// Each profile string is split by field position: 6 gives the file type, 3 the storage, 5
		// the storage parameter and 4 the container name.
		for (String profileName : profileNames) {
			
			type = profileFunctions.getDataFromUrl(profileName, 6);
			// The file type is mapped for display: "bin" becomes "Tumar", "pfx" or "p12" becomes
			// "PKCS#12", and any other value is shown unchanged.
			if(type.equals("bin")) {
				type = "Tumar";
			}
			else if (type.equals("pfx") || type.equals("p12")) {
				type = "PKCS#12";
			}
			storage = profileFunctions.getDataFromUrl(profileName, 3);
			storageParam = profileFunctions.getDataFromUrl(profileName, 5);
			containerName = profileFunctions.getDataFromUrl(profileName, 4);
			
			// The table shows the name converted with false; refreshKeysModel converts that shown
			// name again with true before loading the store.
			profileName = profileFunctions.getProfileName(profileName, false);
			
			Vector<Object> row = new Vector<Object>();
			row.add(profileName);
			row.add(type);
			try {
				// The storage code is replaced by its name from the CSP storage list; when reading
				// that list throws an encoding exception, the raw code is shown instead.
				row.add(cspInfoFunctions.getStorages().get(storage));
			} catch (UnsupportedEncodingException e) {
				row.add(storage);
			}
			row.add(storageParam);
			row.add(containerName);
			
			profilesModel.addRow(row);
		}
		
		profilesModel.fireTableDataChanged();
	}
    

    private JTable getKeysTable() {
    	if (keysTable == null) {
            return new JTable(getKeysModel());        		
    	} else {
    		return keysTable;
    	}
    }
    
    
    /**
     * Creates the seven-column keys model once. The handlers depend on column 0 holding the data
     * type, 2 the status and 3 the serial number.
     */
    private DefaultTableModel getKeysModel() {
    	if (keysModel == null) {
    	  keysModel = new AppletTableModel();
    	  keysModel.addColumn("Тип данных");
      	  keysModel.addColumn("Дата создания");
    	  keysModel.addColumn("Статус ключа");
    	  keysModel.addColumn("Серийный номер");
    	  keysModel.addColumn("Алгоритм");
    	  keysModel.addColumn("Экспортируемый ключ");
    	  keysModel.addColumn("DN");
    	}
    	return keysModel;
    }
    
    
    /**
     * Loads the profile's key store into selectedKeyStore and adds one row per stored object. A
     * null or blank name, or any failure while loading the store or reading its aliases, leaves
     * the table empty.
     */
    private void refreshKeysModel(String profileName) {
    	
    	if (keysModel == null) {
    		return;
    	}
    	
    	// Cleared first, so every return path below leaves an empty table instead of stale rows.
    	keysModel.getDataVector().removeAllElements();
    	keysModel.fireTableDataChanged();
    	
    	Enumeration aliases = null;
    	
		if (profileName != null && !profileName.trim().equals("")) {
			
			try {
				// The profile name is converted with true and passed as bytes in the platform
				// default charset.
				this.selectedKeyStore = keyStoreFunctions.loadKeyStore(
						profileFunctions.getProfileName(profileName, true).getBytes(), 2, null);
				aliases = selectedKeyStore.aliases();
			} catch (Throwable  t) {
	    		return;
	    	}
			
	    	StoreObjectParam storeObject = null;
			Object algName = null;
			
			while (aliases.hasMoreElements()) {
				// The key store enumerates StoreObjectParam objects rather than alias strings; the
				// serial number of each object is used to look up its certificate chain.
				storeObject = (StoreObjectParam) aliases.nextElement();
				Vector<Object> row = new Vector<Object>();
				try {
					// The data type depends on which chain entries are present: an empty first
					// entry means a key alone, an empty second entry means a key with one
					// certificate, and otherwise the key has a chain.
					Certificate[] certificates = selectedKeyStore.getCertificateChain(storeObject.getSn());
					// private key
					if (certificates[0] == null) {
						row.add(KEY);
					} else if (certificates[1] == null) {
						// private key and certificate
						row.add(KEY_AND_CERTIFICATE);
					} else {
						// private key and certificate chain
						row.add(KEY_AND_CERTIFICATE_CHAIN);
					}
					
					row.add(storeObject.getTimeCreate());
					
					// Status mapping: null gives UNKNOWN, 0 gives ACTIVE_KEY, 1 gives NEW_KEY, and
					// any other value shows the number itself.
					if (storeObject.getKeyState() == null) {
						// UNKNOW
						row.add(UNKNOWN);
					} else 
					if (storeObject.getKeyState().intValue() == 0) {
						// activated
						row.add(ACTIVE_KEY);
					} else 
					if (storeObject.getKeyState().intValue() == 1) {
						// new
						row.add(NEW_KEY);
					} else {
						row.add(storeObject.getKeyState());
					}
					
					row.add(storeObject.getSn());
					
					// get alg name by oid
					// A key with an unknown OID still gets a row. The cell reads "<name> [<oid>]
					// [<key algorithm in hex>]", with "Не поддерживается" in place of the name
					// when no name is found.
					algName = cspInfoFunctions.getAlgNameByOid(storeObject.getOid(), 0);
					algName =  (algName == null) ? "Не поддерживается " : algName + " ";
					
					row.add(algName + "[" + 
							storeObject.getOid() + 
							"] [" + 
							UtilCM.array2hex(UtilCM.intToByte(
									storeObject.getKeyAlg().intValue(), 1)) + "]");
					
					// Exportable mapping: null gives UNKNOWN, 0 gives NO, 1 gives YES, and any
					// other value shows the number itself.
					if (storeObject.getKeyExpState() == null) {
						// UNKNOW
						row.add(UNKNOWN);
					} else 
					if (storeObject.getKeyExpState().intValue() == 0) {
						row.add(NO);
					} else 
					if (storeObject.getKeyExpState().intValue() == 1) {
						row.add(YES);
					} else {
						row.add(storeObject.getKeyExpState());
					}
					
					row.add(storeObject.getDn());
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The row is added even when a step above threw; its stack trace is printed and
				// the row keeps only the cells filled before the failure.
				keysModel.addRow(row);
			}
			keysModel.fireTableDataChanged();
		}
		
	}
    
    /**
     * Shows a modal dialog with one text field for a profile string. Because the dialog is modal,
     * this call blocks until the field's Enter handler hides it or the user closes it.
     */
    public void getProfileCreateDialog() {
    	if (createProfileDialog == null) {
    		// The dialog is created once and reused, owned by the frame that holds the container.
    		createProfileDialog = new JDialog((Frame) SwingUtilities.getAncestorOfClass(Frame.class, container), true);
    	}
    	// The reused dialog is emptied on every call, so old fields and listeners from earlier
    	// calls are removed.
    	createProfileDialog.getContentPane().removeAll();
    	GridBagLayout layout = new GridBagLayout();
    	JPanel panel1 = new JPanel();
    	JLabel label1 = new JLabel();
    	label1.setText("Строка профайла");
    	label1.setVisible(true);
    	label1.setLabelFor(panel1);
    	panel1.setBorder(BorderFactory.createLineBorder(Color.lightGray));
    	final JTextField textField = new JTextField(40);
    	// Enter creates the profile from the URL typed in the field, then reloads the profiles table.
    	textField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Opening a context with CRYPT_NEWKEYSET and the typed string creates the profile;
				// the handle is released at once because nothing else is done with it.
				Number hProv = TumarCspFunctions.cpAcquireContext(
						textField.getText().trim(), 
						LibraryWrapper.CRYPT_NEWKEYSET, 
						LibraryWrapper.PV_TABLE);
				TumarCspFunctions.cpReleaseContext(hProv, 0);
				// The dialog is hidden before the table is refreshed, which also ends the modal
				// wait in getProfileCreateDialog.
				createProfileDialog.setVisible(false);
				refreshProfilesModel();
			}
    	});
    	panel1.add(textField);
    	JPanel panel2 = new JPanel();
    	panel1.setBorder(BorderFactory.createLineBorder(Color.lightGray));
        createProfileDialog.setLayout(layout);
    	GridBagConstraints constraints = new GridBagConstraints();
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.VERTICAL;
        constraints.gridheight = 1;
        // REMAINDER puts each component on its own row.
        constraints.gridwidth = GridBagConstraints.REMAINDER;
        constraints.gridx = GridBagConstraints.RELATIVE;
        constraints.gridy = GridBagConstraints.RELATIVE;
        constraints.insets = new Insets( 0, 0, 0, 0);
        constraints.ipadx = 0;
        constraints.ipady = 0;
        constraints.weightx = 0.0d;
        constraints.weighty = 0.0d;
        layout.setConstraints(label1, constraints);
        layout.setConstraints(panel1, constraints);
        layout.setConstraints(panel2, constraints);
    	// The content was emptied above, so each call shows one label and one panel.
    	createProfileDialog.add(label1);
    	createProfileDialog.add(panel1);
    	// pack sizes the dialog to the label and the 40-column field before it is shown.
    	createProfileDialog.pack();
    	createProfileDialog.setVisible(true);
    }
		
    
    /**
     * Creates a menu item whose action command names the operation and adds it to the given menu
     * or popup. The mnemonic is set only when it is not null.
     */
    private void addItem(JComponent component, 
    		final String caption, final String actionCommand, final Integer mnemonic) {
        JMenuItem menuItem = new JMenuItem(caption);
        menuItem.setActionCommand(actionCommand);
        if (mnemonic != null) {
        	menuItem.setMnemonic(mnemonic);
        }
        // One dispatcher serves every item and picks the operation by comparing the action command
        // string. A command that matches no branch does nothing.
        menuItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				
				if (e.getActionCommand().equals("createProfile")) {
					getProfileCreateDialog();
				} else
				if (e.getActionCommand().equals("deleteProfile")) {
					// delete profile
					Number hProv = TumarCspFunctions.cpAcquireContext(
							"", 
							LibraryWrapper.CRYPT_VERIFYCONTEXT, 
							LibraryWrapper.PV_TABLE);
					// Deleting a profile goes through a verification context opened with an empty
					// name, using the converted profile name as the parameter value.
					TumarCspFunctions.cpSetProvParam(
							hProv, 
							LibraryWrapper.PP_DELETE_PROFILE,
							profileFunctions.getProfileName(selectedProfilePopup, false).getBytes(), 
							0);
					TumarCspFunctions.cpReleaseContext(hProv, 0);
					// After a profile is deleted, both tables are reloaded, and the keys table is
					// emptied because no profile stays selected.
					refreshProfilesModel();
					refreshKeysModel(null);
				} else 
				// ключ
				if (e.getActionCommand().equals("importPkcs")) {
					// PKCS#12/PKCS#8
					importPkcs();
				} else
				if (e.getActionCommand().equals("exportPkcs8")) {
					// PKCS#8
					String password = showPasswordDialog();
					// Each export asks for the password first; a null from the dialog (cancel,
					// empty or mismatched entry) cancels the export.
					if (password != null) {
						exportPkcs8(password);
					}
				} else
				if (e.getActionCommand().equals("exportPkcs12")) {
					// PKCS#12
					String password = showPasswordDialog();
					if (password != null) {
						exportPkcs12(password, 0);
					}
				} else
				if (e.getActionCommand().equals("exportPkcs12OpenSsl")) {
					// PKCS#12
					String password = showPasswordDialog();
					if (password != null) {
						// The two OpenSSL variants differ from the plain export only in the flag
						// value given to exportPKCS12, which also chooses the file extension.
						exportPkcs12(password, 2097152);
					}
				} else	
				if (e.getActionCommand().equals("exportPkcs12OpenSslServer")) {
					// PKCS#12
					String password = showPasswordDialog();
					if (password != null) {
						exportPkcs12(password, 8388608);
					}
				} else	
				// сертификат	
				if (e.getActionCommand().equals("importCert")) {
					// сертификат	
					importCert(26);
				} else	
				if (e.getActionCommand().equals("importCertCa")) {
					// сертификат УЦ
					importCert(68);
				} else
				if (e.getActionCommand().equals("exportCert")) {
					// сертификат
					exportCert(26);
				} else
				if (e.getActionCommand().equals("exportCertCa")) {
					// сертификат УЦ
					exportCert(68);
				} else
				if (e.getActionCommand().equals("exportPkcs7CertChain")) {
					// цепочка сертификатов
					exportPkcs7CertChain();
				} else
				if (e.getActionCommand().equals("activateKey")) {
					// активировать ключ
					 JOptionPane.showMessageDialog(container, "Функционал не реализован");
				} else
				if (e.getActionCommand().equals("deleteKey")) {
					// удалить ключ
					pkcsFunctions.deleteKeySet(selectedProfilePopup, null, selectedSnPopup);
					// Key deletion uses the current profile and serial number, then reloads the
					// keys table so the deleted rows disappear.
					refreshKeysModel(selectedProfilePopup);
				} else
				if (e.getActionCommand().equals("deleteAllKeys")) {
					// удалить все ключи в профайле
					pkcsFunctions.deleteAllKeySets(selectedProfilePopup, null);
					refreshKeysModel(selectedProfilePopup);
				} else
				if (e.getActionCommand().equals("generateKey")) {
					// сгенерировать ключевой набор
					 JOptionPane.showMessageDialog(container, "Функционал не реализован");
				} else
				if (e.getActionCommand().equals("copyKey")) {
					// скопировать ключ
					 JOptionPane.showMessageDialog(container, "Функционал не реализован");
				} else
				if (e.getActionCommand().equals("pasteKey")) {
					// вставить ключ
					 JOptionPane.showMessageDialog(container, "Функционал не реализован");
				} else
				if (e.getActionCommand().equals("refreshList")) {
					// обновить список ключей
					refreshKeysModel(selectedProfilePopup);
				}
	    }
        }); 
        component.add(menuItem);
    }
	

	/**
	 * Exports the selected key as PKCS#12 and offers to save the bytes. Flag 0 suggests a "pfx"
	 * file, and either OpenSSL flag value suggests "p12".
	 */
	private void exportPkcs12(String password, int dwFlags) {
		byte[] der = pkcsFunctions.exportPKCS12(
				selectedProfilePopup, null, selectedSnPopup, password, dwFlags);
		List<String> extensions = new LinkedList<String>();
		String description = "Файлы обмена личной информацией";
		if (dwFlags == 2097152 || 
				dwFlags == 8388608) {
			extensions.add("p12");
		} else {
			extensions.add("pfx");
		}
		saveData(extensions, description, der);
	}
    
    
	/**
	 * Exports the selected key as PKCS#8 protected by the given password and offers a "p8" file.
	 */
	private void exportPkcs8(String password) {
		byte[] der = pkcsFunctions.exportPKCS8(
				selectedProfilePopup, 
				null, 
				selectedSnPopup, 
				password);
		List<String> extensions = new LinkedList<String>();
		String description = "Файлы приватного ключа";
		extensions.add("p8");
		saveData(extensions, description, der);
	}
	
	
	/**
	 * Exports the selected key's certificate chain as PKCS#7 and offers a "p7b" file.
	 */
	private void exportPkcs7CertChain() {
		byte[] der = pkcsFunctions.exportPKCS7CertChain(
				selectedProfilePopup, 
				null, 
				selectedSnPopup);
		List<String> extensions = new LinkedList<String>();
		String description = "Цепочки сертификатов";
		extensions.add("p7b");
		saveData(extensions, description, der);
	}
	
	
	/**
	 * Saves one certificate from the loaded key store for the selected serial number: type 26
	 * takes chain entry 0 and type 68 takes entry 1. Any exception while reading it ends the
	 * method with no message, and any other type throws IllegalArgumentException.
	 */
	private void exportCert(final Integer type) {
		byte[] der = null;
		switch (type) {
			case 26:
				try {
					der = selectedKeyStore.getCertificateChain(selectedSnPopup)[0].
									getEncoded();
				} catch (Exception e) {
					return;
				}
				break;
			case 68:
				try {
					der = selectedKeyStore.getCertificateChain(selectedSnPopup)[1].
									getEncoded();
				} catch (Exception e) {
					return;
				}
				break;
			default:
				throw new IllegalArgumentException(
						"Illegal type: " + type);
		}
		
		List<String> extensions = new LinkedList<String>();
		String description = "Сертификаты";
		extensions.add("cer");
		saveData(extensions, description, der);
	}
	
	
	/**
	 * Asks for a certificate file and imports it into the current profile with importPKCS7,
	 * passing the type through. Only 26 and 68 are accepted, and any other value throws
	 * IllegalArgumentException.
	 */
	private void importCert(final Integer type) {
		
		List<String> extensions = new LinkedList<String>();
		String description = "Сертификаты";
		extensions.add("cer");
		extensions.add("crt");
		extensions.add("p7b");
		extensions.add("pem");
		String fileName = null;
		
		try {
			fileName = fileSystemFunctions.createDialog(extensions, description, JFileChooser.OPEN_DIALOG);
		} catch (Exception e) {
			fileName = null;
		}
		
		// When the file dialog throws, the name is null and that null is passed on to readData.
		byte[] der = fileSystemFunctions.readData(fileName);
		
		boolean result = false;
		switch (type) {
			case 26:
				try {
					result = pkcsFunctions.importPKCS7(der, 
						selectedProfilePopup, null, type);
				} catch (Exception e) {
					result = false;
				}
				break;
			case 68:
				try {
					result = pkcsFunctions.importPKCS7(der, 
						selectedProfilePopup, null, type);
				} catch (Exception e) {
					result = false;
				}
				break;
			default:
				throw new IllegalArgumentException(
						"Illegal type: " + type);
		}
		
		// Success reloads the keys table so the new data-type label appears; failure only shows an
		// error with the file name.
		if (result) {
			JOptionPane.showMessageDialog(container, "Произведен импорт из \"" + fileName + "\"");
			refreshKeysModel(selectedProfilePopup);
		} else {
			JOptionPane.showMessageDialog(container, 
					"Ошибка при импорте из \"" + fileName + "\"", "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
		
	}
	
	
	/**
	 * Asks for a PKCS#12 or PKCS#8 file and a password, then imports the key into the current
	 * profile and reports the result.
	 */
	private void importPkcs() {
		
		List<String> extensions = new LinkedList<String>();
		String description = "Файлы обмена личной информацией; Файлы приватного ключа";
		extensions.add("p12");
		extensions.add("pfx");
		extensions.add("p8");
		String fileName = null;
		boolean result = false;
		
		try {
			fileName = fileSystemFunctions.createDialog(extensions, description, JFileChooser.OPEN_DIALOG);
		} catch (Exception e) {
			fileName = null;
		}
		
		byte[] der = fileSystemFunctions.readData(fileName);
		
		String password = showPasswordDialog();
		
		// A cancelled or rejected password becomes an empty string, so the import still runs
		// without a password.
		password = (password == null) ? "" : password;
		
		result = pkcsFunctions.importPKCS(der, 
				selectedProfilePopup, null, password);
		
		if (result) {
			JOptionPane.showMessageDialog(container, "Произведен импорт из \"" + fileName + "\".");
			refreshKeysModel(selectedProfilePopup);
		} else {
			JOptionPane.showMessageDialog(container, 
					"Ошибка при импорте из \"" + fileName + "\"!", "Ошибка", JOptionPane.ERROR_MESSAGE);
		}
		
	}
	
	
	/**
	 * Asks for a target file and writes the bytes to it. When the save dialog throws, nothing is
	 * written and no message is shown.
	 */
	private void saveData(final List extensions, final String description, byte[] data) {
		
		String fileName = null;
		
		try {
			fileName = fileSystemFunctions.createDialog(extensions, description, JFileChooser.SAVE_DIALOG);
		} catch (Exception e) {
			return;
		}
		
		fileSystemFunctions.saveData(data, fileName);
		
		JOptionPane.showMessageDialog(container, "Экспорт произведен в \"" + fileName + "\"");
		
	}
	
	
	/**
	 * Asks for a password twice and returns it trimmed, or null on cancel, an empty entry or a
	 * mismatch; the last two also show an error.
	 */
	private String showPasswordDialog() {
		JLabel label1 = new JLabel("Пожалуйста, введите пароль:");
        JLabel label2 = new JLabel("Пожалуйста, введите подтверждение пароля:");
		final JPasswordField passwordField = new JPasswordField();
        final JPasswordField confirmField = new JPasswordField();
        
        final Object[] array = { label1, passwordField, label2, confirmField };
        final String title = "Пароль для экспорта";

        int result = JOptionPane.showConfirmDialog(container, array, title, 
        		JOptionPane.OK_CANCEL_OPTION);
        if (result == JOptionPane.OK_OPTION) {
            // Both entries are trimmed before they are checked, so " abc " and "abc" match and a
            // password of only spaces counts as empty.
            String password = new String(passwordField.getPassword()).trim();
            String passwordConfirm = new String(confirmField.getPassword()).trim();
            
            if (password.length() <= 0) {
            	JOptionPane.showMessageDialog(container, "Длина пароля должна быть больше 0!", title, 
                	    JOptionPane.ERROR_MESSAGE);
            	return null;
            }
            
            if (!password.equals(passwordConfirm)) {
            	JOptionPane.showMessageDialog(container, "Введенный пароль и его подтверждение не совпадают!", title, 
                	    JOptionPane.ERROR_MESSAGE);
            	return null;
            }
            return password;
        }
        return null;
	}
	
}
