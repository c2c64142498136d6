/*
 * A concrete ExecutableTask that JAXB creates for each task element; it only carries Taskdata.
 */
package oss.taskscheduler.tasks.xml;

import oss.taskscheduler.domain.Taskdata;
import oss.taskscheduler.tasks.ExecutableTask;

public class TaskDefinition extends ExecutableTask {

    /**
     * JAXB needs a no-argument constructor and may call a private one; it starts from an empty
     * Taskdata.
     */
    private TaskDefinition() {
        this(new Taskdata());
    }

    public TaskDefinition(Taskdata taskdata) {
		super(taskdata);
	}

	@Override
    public void execute() throws Exception {
    }

}
