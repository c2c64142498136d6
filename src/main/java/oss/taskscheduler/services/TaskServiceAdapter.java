/*
 * Hooks TaskService uses to build Taskdata records, open a transaction for each task run, and make
 * a TaskService bound to that transaction.
 */
package oss.taskscheduler.services;

import java.util.Date;

import oss.taskscheduler.dao.TxService;
import oss.taskscheduler.domain.Taskdata;

public abstract class TaskServiceAdapter {

	public abstract Taskdata createTaskdata(String taskname, Date startat,int errorrepeatcounter, int errorrepeatdelay, boolean active,String classname, boolean cleartostart, boolean ignorestartat);

	public abstract TxService startTx();

	public abstract TaskService createNewTaskService(TxService startTx) throws Exception;

}
