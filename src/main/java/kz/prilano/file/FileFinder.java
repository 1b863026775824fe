/*
 * Walks a directory tree depth first and collects every file whose name equals name.ext, ignoring
 * case.
 */
package kz.prilano.file;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class FileFinder {

	public List<File> find(String startPath, String fileName, String fileExt){
		List<File> result = new LinkedList<File>();
		find(new File(startPath), fileName + "." + fileExt, result);
		return result;
	}
	
	private void find(File dir, String name, List<File> result){
		File[] files = dir.listFiles();
		// listFiles gives null for a plain file or an unreadable directory, which quietly ends
		// that branch.
		if(files == null)
			return;
		for(File file : files){
			if(file.isDirectory())
				find(file, name, result);
			else if(file.getName().equalsIgnoreCase(name))
				result.add(file);
		}
	}
}
