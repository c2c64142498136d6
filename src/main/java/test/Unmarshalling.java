/*
 * Loads TaskManager.xml from the classpath root into a Root, then hands it to a TaskService to
 * initialise and run its tasks.
 */
package test;

import java.io.File;
import java.net.URI;

import oss.taskscheduler.services.TaskService;
import oss.taskscheduler.tasks.xml.Root;

public class Unmarshalling {
	
	public static void main(String[] args) throws Exception {
		URI uri = Unmarshalling.class.getResource("/TaskManager.xml").toURI();
		
		Root root = TaskService.load(new File(uri));
		
		new TaskService(null).initAndRun(root);
	}

}
