package net.dinglisch.android.tasker;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Tasker app (net.dinglisch.android.tasker), another app that does not run here.
 * It holds a task list, answers Tasker's task list provider (content://net.dinglisch.android.tasker/tasks)
 * and receives Tasker's run-task broadcast: it prints the task run with its local variables and
 * broadcasts the task's completion with its output, as Tasker does.
 */
public class TaskerStandIn {
    public static final String AUTHORITY = "net.dinglisch.android.tasker";
    private static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    private static final String ACTION_TASK_COMPLETE = "net.dinglisch.android.tasker.ACTION_TASK_COMPLETE";

    /**
     * Tasker's tasks; the harness fills it.
     */
    public static final List<Task> TASKS = new ArrayList<>();

    public static class Task {
        public final String project;
        public final String name;
        // what the task returns, its local variables (%name) replaced by their values; may be null
        public final String output;

        public Task(String project, String name, String output) {
            this.project = project;
            this.name = name;
            this.output = output;
        }
    }

    /**
     * Registers the run-task receiver on the context, with the filter Tasker's intents match.
     */
    public static Receiver listen(Context context) {
        IntentFilter filter = new IntentFilter(ACTION_TASK);
        filter.addDataScheme("id");
        Receiver receiver = new Receiver();
        context.registerReceiver(receiver, filter);
        return receiver;
    }

    private static Task find(String name) {
        for (Task task : TASKS) {
            if (task.name.equals(name)) {
                return task;
            }
        }
        return null;
    }

    /**
     * Tasker's task list provider, columns project_name and name.
     */
    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            if (!"/tasks".equals(uri.getPath())) {
                return null;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{"project_name", "name"});
            for (Task task : TASKS) {
                cursor.addRow(new Object[]{task.project, task.name});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Runs the named task and broadcasts its completion (success false for an unknown task).
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = intent.getStringExtra("task_name");
            Map<String, String> vars = new LinkedHashMap<>();
            List<String> names = intent.getStringArrayListExtra("varNames");
            List<String> values = intent.getStringArrayListExtra("varValues");
            if (names != null) {
                for (int i = 0; i < names.size(); i++) {
                    vars.put(names.get(i), values.get(i));
                }
            }

            Task task = find(name);
            String output = null;
            if (task == null) {
                System.out.println("[tasker] no task " + name);
            } else {
                System.out.println("[tasker] ran " + name + " " + vars);
                output = task.output;
                if (output != null) {
                    for (Map.Entry<String, String> var : vars.entrySet()) {
                        output = output.replace(var.getKey(), var.getValue());
                    }
                }
            }

            Intent complete = new Intent(ACTION_TASK_COMPLETE, Uri.fromParts("task", name, null));
            complete.putExtra("success", task != null);
            complete.putExtra("output", output);
            context.sendBroadcast(complete);
        }
    }
}
