/*
 * Robolectric tests of config storage through AndroidConfigFileManager and of settings through
 * PreferenceConfig. Before each test both are wired into a new Platform singleton, with a
 * ContextLogger for calls that log. The tests cover seeding the default config into an empty
 * store; creating, copying, importing, reordering and deleting configs; editing variables and
 * synonyms; resolving a template's placeholders on update; keeping settings applied before any
 * read; updating metadata through the DAO; and the system functions in expressions. After each
 * write a test reads back through the store or the database, so the assertions check what was
 * stored.
 */
package com.teltavio.jarvis.home.common.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltavio.jarvis.home.common.config.android.AndroidConfigFileManager;
import com.teltavio.jarvis.home.common.config.android.PreferenceConfig;
import com.teltavio.jarvis.home.common.config.bean.ConfigMetaData;
import com.teltavio.jarvis.home.common.config.bean.Settings;
import com.teltavio.jarvis.home.common.config.bean.v1.Config;
import com.teltavio.jarvis.home.common.config.bean.v1.Synonym;
import com.teltavio.jarvis.home.common.config.bean.v1.action.TaskerAction;
import com.teltavio.jarvis.home.common.database.ConfigDatabaseHelper;
import com.teltavio.jarvis.home.common.database.ConfigMetaDataDao;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.engine.util.GlobalContext;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.ConditionUtil;
import com.teltavio.jarvis.home.common.feedback.ContextLogger;
import com.teltavio.jarvis.home.common.feedback.FileUtils;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The configs' storage (SQLite and files), their templates and the expressions, as the service
 * joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class ConfigStoreTest {
    private AndroidConfigFileManager store;
    private PreferenceConfig settings;
    private Logger logger;

    @Before
    public void platform() {
        store = new AndroidConfigFileManager(RuntimeEnvironment.getApplication());
        // PreferenceConfig gets a JarvisControlerService that is only built, with no onCreate
        // called.
        settings = new PreferenceConfig(Robolectric.buildService(JarvisControlerService.class).get());
        // Replaces the singleton that other code reaches through Platform.getInstance().
        // AppTestBase.key reads the settings the same way.
        Platform.setInstance(new Platform(store, settings));
        logger = new ContextLogger(RuntimeEnvironment.getApplication());
    }

    /**
     * Names in the order listConfigs returns them, which the reorder check relies on.
     */
    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (ConfigMetaData metaData : store.listConfigs()) {
            names.add(metaData.getName());
        }
        return names;
    }

    @Test
    public void theDefaultConfigIsSeededIntoAnEmptyStore() throws Exception {
        // listConfigs alone doesn't seed. listAll on an empty store adds the default config under
        // id 1.
        assertTrue(store.listConfigs().isEmpty());
        store.listAll();
        assertEquals(Collections.singletonList("Butler (Kind)"), names());
        assertEquals("Butler (Kind)", store.loadConfig(1).getName());
    }

    @Test
    public void configsAreCreatedCopiedImportedReorderedAndDeleted() throws Exception {
        store.listAll();
        // The default config's raw file, reused below as import input.
        String butler = FileUtils.readFile(store.configFile(1));

        ConfigMetaData mine = store.createConfig("Mine", "1.0", 1, "my own", "en");
        assertEquals("Mine", store.loadConfig(mine.getId()).getName());
        ConfigMetaData copy = store.copyConfig(mine.getId());
        assertEquals("Mine (Copy)", store.loadConfig(copy.getId()).getName());
        // With true, the import lands on the existing id 1. With false it is stored as a new
        // config whose name gets a bracketed suffix.
        assertEquals(1, store.saveOrMerge(butler, true, false));
        int renamed = store.saveOrMerge(butler, false, false);
        assertTrue(store.findMetaData(renamed).getName().startsWith("Butler (Kind) ("));

        // reorder takes the ids in their new order, and names() must then follow that order.
        store.reorder(Arrays.asList(copy.getId(), 1, renamed, mine.getId()));
        assertEquals(Arrays.asList("Mine (Copy)", "Butler (Kind)", store.findMetaData(renamed).getName(), "Mine"), names());

        // Deleting removes both the metadata row and the file, which leaves 3 of the 4 configs.
        store.deleteConfig(copy.getId());
        assertNull(store.findMetaData(copy.getId()));
        assertFalse(store.configFile(copy.getId()).exists());
        assertEquals(3, store.listConfigs().size());
    }

    @Test
    public void aVariableAndASynonymAreChanged() throws Exception {
        ConfigMetaData mine = store.createConfig("Mine", "1.0", 1, "", "en");
        Config config = store.loadConfig(mine.getId());
        Synonym synonym = new Synonym();
        synonym.setName("lamp");
        config.getData().setSynonyms(Collections.singletonList(synonym));
        // The synonym is saved first because setSynonymWords finds it by its name, "lamp".
        store.saveConfigContent(mine.getId(), JsonUtil.toJson(config), false);

        store.setVariableValue(mine.getId(), 1, "jeeves");
        store.setSynonymWords(mine.getId(), "lamp", "light,bulb");
        config = store.loadConfig(mine.getId());
        assertEquals("jeeves", config.getData().getVariables().get(0).getExpressionValue());
        assertEquals("light,bulb", config.getData().getSynonyms().get(0).getWords());
    }

    @Test
    public void bootingATemplateResolvesItsPlaceholders() throws Exception {
        ConfigMetaData mine = store.createConfig("Mine", "1.0", 1, "", "en");
        Config config = store.loadConfig(mine.getId());
        // Variable 0 is set to "jeeves". On update, the "#name#" in the task name below resolves
        // to it, giving "jeeves lights".
        config.getData().getVariables().get(0).setExpressionValue("jeeves");
        // A Tasker action with no params
        TaskerAction tasker = new TaskerAction();
        tasker.setActionData(new TaskerAction.Data());
        tasker.getActionData().setTaskName("#name# lights");
        config.getData().getScenarios().get(0).getContexts().get(0).getActions().add(tasker);

        // updateConfig resolves the placeholders in task names, recognitions and speeches, sets
        // the build number to 2 and empties the variable list.
        ConfigMetaData booted = store.updateConfig(logger, mine.getId(), JsonUtil.toJson(config));
        config = store.loadConfig(mine.getId());
        // Index 1 because the appended action follows the one already at index 0.
        tasker = (TaskerAction) config.getData().getScenarios().get(0).getContexts().get(0).getActions().get(1);
        assertEquals("jeeves lights", tasker.getActionData().getTaskName());
        assertEquals(2, booted.getBuildNumber());
        assertEquals("jeeves", config.getData().getRecognitions().get(0).getSentences().get(0).getName());
        assertEquals("Hello, I am jeeves.", config.getData().getSpeeches().get(0).getContexts().get(0).getSentences());
        assertTrue(config.getData().getVariables().isEmpty());
    }

    @Test
    public void settingsAppliedBeforeTheFirstReadAreKept() {
        // Settings applied before any getSettings read must not be lost: the timeout of 20 must be
        // read back.
        Settings given = new Settings();
        given.setHttpApiKey("mykey");
        given.setHttpTimeout(20);
        settings.applySettings(given);
        assertEquals(20, settings.getSettings().getHttpTimeout());
    }

    @Test
    public void aConfigCreatedWithoutAVersionIsUpdated() throws Exception {
        // Created with a null version, then renamed.
        ConfigMetaData mine = store.createConfig("Mine", null, 1, "", "en");
        mine.setName("Renamed");
        // Goes straight to the DAO on the helper's database. The update must report 1, and the
        // store must then return the new name.
        SQLiteDatabase db = new ConfigDatabaseHelper(RuntimeEnvironment.getApplication()).openDatabase();
        assertEquals(1, new ConfigMetaDataDao().update(db, mine));
        db.close();
        assertEquals("Renamed", store.findMetaData(mine.getId()).getName());
    }

    @Test
    public void expressionsCallTheSystemFunctions() {
        // Built with a GlobalContext over these settings, so that system.name() can read the home
        // name.
        ScopeContext scope = new ScopeContext(logger, new GlobalContext(settings, null), null);
        assertTrue(ConditionUtil.evaluateCondition(logger, "system.hour() >= 0 && system.minute() < 60", scope));
        // Worked example: "Salle à manger, x" becomes "SALLE_A_MANGER". The accent is dropped,
        // spaces become underscores, letters are upper-cased and the text after the comma is left
        // out.
        assertEquals("SALLE_A_MANGER", scope.evaluateValue(logger, "system.toLabel('Salle à manger, x')"));
        // system.name() must return the home name from the settings.
        assertEquals(settings.getSettings().getJarvisHomeName(), scope.evaluateValue(logger, "system.name()"));
    }
}
