package net.dinglisch.android.tasker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.PatternMatcher;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The app's access to Tasker, through what Tasker offers other apps: its task list provider and
 * its run-task broadcast. The app needs the permission net.dinglisch.android.tasker.PERMISSION_RUN_TASKS.
 */
public class TaskerTool {
    private static final Uri TASKS_URI = Uri.parse("content://net.dinglisch.android.tasker/tasks");
    private static final String ACTION_TASK = "net.dinglisch.android.tasker.ACTION_TASK";
    private static final String ACTION_TASK_COMPLETE = "net.dinglisch.android.tasker.ACTION_TASK_COMPLETE";
    private static final long RESULT_TIMEOUT_SECONDS = 30;

    /**
     * A task as listed by Tasker.
     */
    @Getter
    @AllArgsConstructor
    public static class TaskerTask {
        private String projectName;
        private String name;
    }

    /**
     * All of Tasker's tasks; empty when Tasker (its provider) is not there.
     */
    public static List<TaskerTask> getAllTasks(Context context) {
        List<TaskerTask> tasks = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(TASKS_URI, null, null, null, null);
        if (cursor == null) {
            return tasks;
        }
        try {
            int project = cursor.getColumnIndex("project_name");
            int name = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                tasks.add(new TaskerTask(cursor.getString(project), cursor.getString(name)));
            }
        } finally {
            cursor.close();
        }
        return tasks;
    }

    /**
     * Asks Tasker to run the task, params given as its local variables (a missing % is added).
     * With waitForResult, blocks until Tasker reports the task complete (at most 30 s) and returns
     * the task's output; the completion is delivered on the main thread, so don't wait from there.
     * Returns null without wait, on timeout or when the task gave no output.
     */
    public static String runTask(Context context, String taskName, Map<String, String> params, boolean waitForResult) {
        Intent intent = new Intent(ACTION_TASK);
        // Tasker's own intents carry a unique "id:" data
        intent.setData(Uri.parse("id:" + UUID.randomUUID()));
        intent.putExtra("version_number", "1.1");
        intent.putExtra("task_name", taskName);
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        for (Map.Entry<String, String> param : params.entrySet()) {
            String name = param.getKey();
            names.add(name.startsWith("%") ? name : "%" + name);
            values.add(param.getValue());
        }
        intent.putStringArrayListExtra("varNames", names);
        intent.putStringArrayListExtra("varValues", values);

        if (!waitForResult) {
            context.sendBroadcast(intent);
            return null;
        }

        final CountDownLatch done = new CountDownLatch(1);
        final String[] output = new String[1];
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                output[0] = intent.getStringExtra("output");
                done.countDown();
            }
        };
        // the completion filter Tasker documents for a task
        IntentFilter filter = new IntentFilter(ACTION_TASK_COMPLETE);
        filter.addDataScheme("task");
        filter.addDataPath(taskName, PatternMatcher.PATTERN_LITERAL);
        context.registerReceiver(receiver, filter);
        try {
            context.sendBroadcast(intent);
            done.await(RESULT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            context.unregisterReceiver(receiver);
        }
        return output[0];
    }
}
