/*
 * Thin helpers over java.io and NIO that create, read and write files, build the two keys folder
 * paths, and ask the user for a directory or a file through Swing choosers. Read and write
 * failures come back as unchecked exceptions that carry the IOException's message.
 */
package kz.prilano.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

public class FileSystemFunctions {

	public Boolean createFile(String path) throws Exception{
		File file = new File(path);
		// An existing file gives false and is left untouched; otherwise missing parent folders are
		// made first so that createNewFile does not fail on them.
		if(file.exists())
			return false;
		File parent = file.getAbsoluteFile().getParentFile();
		if(parent != null)
			parent.mkdirs();
		return file.createNewFile();
	}
	
	public String getKeysPath(){
		return getUserHomePath() + File.separator + "keys";
	}
	
	public String getSecondKeysPath(){
		// The first file-system root plus keys, e.g. C:\keys on Windows or /keys on Unix, since
		// the root's path already ends in a separator.
		return File.listRoots()[0].getPath() + "keys";
	}
	
	public String getUserHomePath(){
		return System.getProperty("user.home");
	}
	
	public byte[] readData(String name){
		try{
			return Files.readAllBytes(new File(name).toPath());
		}catch(IOException e){
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	public void saveData(byte[] data, String name){
		try{
			Files.write(new File(name).toPath(), data);
		}catch(IOException e){
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	public boolean isFileExists(String path){
		return new File(path).exists();
	}
	
	public String selectDirectory(){
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if(chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
			return null;
		return chooser.getSelectedFile().getPath();
	}
	
	public String createDialog(List<String> extensions, String description, int type) throws Exception{
		if(type != JFileChooser.OPEN_DIALOG && type != JFileChooser.SAVE_DIALOG)
			throw new IllegalArgumentException("Illegal argument: " + type);
		JFileChooser chooser = new JFileChooser();
		chooser.setDialogType(type);
		if(extensions != null && !extensions.isEmpty())
			chooser.setFileFilter(new FileNameExtensionFilter(description, extensions.toArray(new String[0])));
		// A null button text lets the chooser label its approve button by the dialog type; cancel
		// throws here, unlike selectDirectory, which returns null.
		if(chooser.showDialog(null, null) != JFileChooser.APPROVE_OPTION)
			throw new Exception("File is not selected");
		return chooser.getSelectedFile().getPath();
	}
}
