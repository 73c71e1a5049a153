/*
 * Manages configs stored as one JSON file per id in a config directory, plus one metadata record
 * per config that the subclass keeps through abstract hooks. Listing reads all metadata, sorts it
 * by sequence and advances the id and sequence counters used when new configs are created. The
 * main edit paths parse JSON into Config, refuse unknown or read-only configs with
 * ReadOnlyConfigException, write the file, persist the metadata and then commit. Placeholder
 * variables, whose names are wrapped in '#', keep a config out of overviews and must have values
 * before updateConfig resolves them into the config and its metadata.
 */
package com.teltavio.jarvis.home.common.config;

import com.teltavio.jarvis.home.common.config.bean.ConfigMetaData;
import com.teltavio.jarvis.home.common.config.bean.ConfigOverview;
import com.teltavio.jarvis.home.common.config.bean.v1.Config;
import com.teltavio.jarvis.home.common.config.bean.v1.Synonym;
import com.teltavio.jarvis.home.common.config.bean.v1.Variable;
import com.teltavio.jarvis.home.common.exception.ReadOnlyConfigException;
import com.teltavio.jarvis.home.common.feedback.FileUtils;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;
import com.teltavio.jarvis.home.common.feedback.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class ConfigManager {
    /**
     * Next id and sequence handed out by createMetaData; both start at 1 and only move past stored
     * values after listConfigs has run, so listConfigs must be called before configs are created
     * or imported.
     */
    private int nextId = 1;
    private int nextSequence = 1;

    public ConfigManager() {
    }

    /**
     * Copies a bundled asset into the config file for id; an IOException is only printed, so the
     * caller carries on as if the copy had worked.
     */
    protected void copyTemplate(String assetName, int id) {
        try {
            FileUtils.copyStream(this.openAsset(assetName), this.configFile(id));
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns all metadata in ascending sequence order and, as a side effect, raises nextId and
     * nextSequence to one past the largest stored values: stored ids 2 and 5 make nextId 6.
     */
    public List<ConfigMetaData> listConfigs() {
        List<ConfigMetaData> configs = this.readAllMetaData();
        Collections.sort(configs, new Comparator<ConfigMetaData>() {
            @Override
            public int compare(ConfigMetaData first, ConfigMetaData second) {
                return first.getSequence() - second.getSequence();
            }
        });
        Iterator<ConfigMetaData> iterator = configs.iterator();

        while (iterator.hasNext()) {
            ConfigMetaData metaData = iterator.next();
            if (this.nextId <= metaData.getId()) {
                this.nextId = metaData.getId() + 1;
            }

            if (this.nextSequence <= metaData.getSequence()) {
                this.nextSequence = metaData.getSequence() + 1;
            }
        }

        return configs;
    }

    /**
     * Builds overviews in sequence order, skipping inactive configs when activeOnly is set and any
     * config whose overview comes back null; each config file is loaded, so one IOException aborts
     * the whole list.
     */
    public List<ConfigOverview> getOverviews(boolean activeOnly) throws IOException {
        List<ConfigMetaData> configs = this.readAllMetaData();
        Collections.sort(configs, new Comparator<ConfigMetaData>() {
            @Override
            public int compare(ConfigMetaData first, ConfigMetaData second) {
                return first.getSequence() - second.getSequence();
            }
        });
        LinkedList<ConfigOverview> overviews = new LinkedList<ConfigOverview>();
        Iterator<ConfigMetaData> iterator = configs.iterator();

        while (iterator.hasNext()) {
            ConfigMetaData metaData = iterator.next();
            if (!activeOnly || metaData.isActive()) {
                ConfigOverview overview = this.buildOverview(metaData);
                if (overview != null) {
                    overviews.add(overview);
                }
            }
        }

        return overviews;
    }

    /**
     * Returns null as soon as a variable or synonym name is a placeholder, so configs with
     * unresolved template placeholders are left out of overviews.
     */
    private ConfigOverview buildOverview(ConfigMetaData metaData) throws IOException {
        ConfigOverview overview = new ConfigOverview();
        overview.setConfigName(metaData.getName());
        overview.setConfigId(metaData.getId());
        Config config = this.loadConfig(metaData.getId());
        Iterator<Variable> iterator = config.getData().getVariables().iterator();

        while (iterator.hasNext()) {
            Variable variable = iterator.next();
            if (TemplateResolver.isPlaceholder(variable.getName())) {
                return null;
            }

            overview.addVariable(variable);
        }

        Iterator<Synonym> synonymIterator = config.getData().getSynonyms().iterator();

        while (synonymIterator.hasNext()) {
            Synonym synonym = synonymIterator.next();
            if (TemplateResolver.isPlaceholder(synonym.getName())) {
                return null;
            }

            overview.addSynonym(synonym);
        }

        return overview;
    }

    /**
     * Synchronized so concurrent creations take distinct ids and sequences from the counters; new
     * metadata is custom and active, and it is handed to addMetaData without a commit.
     */
    private synchronized ConfigMetaData createMetaData(String name, String version,
        int buildNumber, String comment) {
        ConfigMetaData configMetaData = new ConfigMetaData();
        configMetaData.setCustom(true);
        configMetaData.setSequence(this.nextSequence++);
        configMetaData.setName(name);
        configMetaData.setVersion(version);
        configMetaData.setBuildNumber(buildNumber);
        configMetaData.setComment(comment);
        configMetaData.setActive(true);
        configMetaData.setId(this.nextId++);
        this.addMetaData(configMetaData);
        return configMetaData;
    }

    /**
     * Reads and parses the config file for id; throws IOException if the file cannot be read.
     */
    public Config loadConfig(int id) throws IOException {
        return JsonUtil.fromJson(FileUtils.readFile(this.configFile(id)), Config.class);
    }

    protected void writeConfig(ConfigMetaData configMetaData, Config config) throws
        ReadOnlyConfigException, IOException {
        if (configMetaData.isReadonly()) {
            throw new ReadOnlyConfigException("This config cannot be updated");
        }
        FileUtils.writeFile(JsonUtil.toJson(config), this.configFile(configMetaData.getId()));
    }

    /**
     * Boots the config and its metadata with a resolver built over the placeholder variables, but
     * only when at least one exists; the variable list is then filtered.
     */
    private void resolvePlaceholders(Logger logger, ConfigMetaData configMetaData,
        Config config) {
        LinkedList<Variable> placeholders = new LinkedList<Variable>();
        Iterator<Variable> placeholderIterator = config.getData().getVariables().iterator();

        while (placeholderIterator.hasNext()) {
            Variable variable = placeholderIterator.next();
            if (TemplateResolver.isPlaceholder(variable.getName())) {
                placeholders.add(variable);
            }
        }

        if (placeholders.size() > 0) {
            TemplateResolver resolver = new TemplateResolver(logger, placeholders);
            config.boot(resolver);
            configMetaData.boot(resolver);
        }

        // Drop the placeholder variables that already have a value
        LinkedList<Variable> remaining = new LinkedList<Variable>();
        Iterator<Variable> iterator = config.getData().getVariables().iterator();

        while (iterator.hasNext()) {
            Variable variable = iterator.next();
            // isValueSet also counts optional placeholders as set, so they are dropped even when
            // they have no value; non-placeholder variables always stay.
            if (!(TemplateResolver.isPlaceholder(variable.getName()) && TemplateResolver
                .isValueSet(variable))) {
                remaining.add(variable);
            }
        }
        config.getData().setVariables(remaining);
    }

    /**
     * Config files are named '<id>.jarvis' inside getConfigDir, so id 12 maps to 12.jarvis.
     */
    public File configFile(int id) {
        return new File(this.getConfigDir(), id + ".jarvis");
    }

    /**
     * Saves content only when every placeholder variable passes isValueSet; otherwise nothing is
     * written or committed and the unchanged metadata is returned. On save the build rises by one,
     * for example from 4 to 5, and the metadata build number follows it.
     */
    public ConfigMetaData updateConfig(Logger logger, int id, String content)
        throws ReadOnlyConfigException, IOException {
        ConfigMetaData configMetaData = this.findMetaData(id);
        if (configMetaData == null) {
            throw new ReadOnlyConfigException("This config does not exists!");
        } else if (configMetaData.isReadonly()) {
            throw new ReadOnlyConfigException("This config cannot be updated!");
        } else {
            Config config = JsonUtil.fromJson(content, Config.class);
            boolean allValuesSet = true;
            Iterator<Variable> iterator = config.getData().getVariables().iterator();

            while (iterator.hasNext()) {
                Variable variable = iterator.next();
                if (TemplateResolver.isPlaceholder(variable.getName())) {
                    if (!TemplateResolver.isValueSet(variable)) {
                        allValuesSet = false;
                        break;
                    }
                }
            }

            if (allValuesSet) {
                config.setBuild(config.getBuild() + 1);
                configMetaData.setBuildNumber(config.getBuild());
                this.resolvePlaceholders(logger, configMetaData, config);
                this.writeConfig(configMetaData, config);
                this.persistMetaData(configMetaData);
                this.commit();
            }

            return configMetaData;
        }
    }

    /**
     * Unlike updateConfig, this saves whatever content it is given after running beforeSave; with
     * incrementBuild false the build from the content is kept, and it still becomes the metadata
     * build number.
     */
    public void saveConfigContent(int id, String content, boolean incrementBuild)
        throws ReadOnlyConfigException, IOException {
        ConfigMetaData configMetaData = this.findMetaData(id);
        if (configMetaData == null) {
            throw new ReadOnlyConfigException("This config does not exists!");
        } else if (configMetaData.isReadonly()) {
            throw new ReadOnlyConfigException("This config cannot be updated!");
        } else {
            Config config = JsonUtil.fromJson(content, Config.class);
            config.beforeSave();
            if (incrementBuild) {
                config.setBuild(config.getBuild() + 1);
            }

            configMetaData.setBuildNumber(config.getBuild());
            this.writeConfig(configMetaData, config);
            this.persistMetaData(configMetaData);
            this.commit();
        }
    }

    /**
     * Removes the file if it exists, then the metadata, then commits; an unknown or read-only id
     * throws before anything is touched.
     */
    public void deleteConfig(int id) throws ReadOnlyConfigException {
        ConfigMetaData configMetaData = this.findMetaData(id);
        if (configMetaData == null) {
            throw new ReadOnlyConfigException("This config does not exists!");
        } else if (configMetaData.isReadonly()) {
            throw new ReadOnlyConfigException("This config cannot be deleted!");
        } else {
            File file = this.configFile(id);
            if (file.exists()) {
                file.delete();
            }

            this.removeMetaData(id);
            this.commit();
        }
    }

    /**
     * Name and version are ignored for read-only configs, while active, comment and sequence still
     * apply. Metadata is persisted first. The file is rewritten only when a name or comment is
     * given, and in that case writeConfig throws for read-only configs. No commit is made here.
     */
    public void updateMetaData(int id, String name, String version, String comment,
        Boolean active, Integer sequence) throws ReadOnlyConfigException, IOException {
        ConfigMetaData configMetaData = this.findMetaData(id);
        if (active != null) {
            configMetaData.setActive(active);
        }

        if (comment != null) {
            configMetaData.setComment(comment);
        }

        if (name != null && !configMetaData.isReadonly()) {
            configMetaData.setName(name);
        }

        if (version != null && !configMetaData.isReadonly()) {
            configMetaData.setVersion(version);
        }

        if (sequence != null) {
            configMetaData.setSequence(sequence);
        }

        this.persistMetaData(configMetaData);
        if (name != null || comment != null) {
            // The file keeps its own copy of name, version and comment, and any field passed as
            // null keeps the file's value.
            Config config = this.loadConfig(configMetaData.getId());
            config.setName(name == null ? config.getName() : name);
            config.setVersion(version == null ? config.getVersion() : version);
            config.setBuild(config.getBuild());
            config.setComment(comment == null ? config.getComment() : comment);
            this.writeConfig(configMetaData, config);
        }

    }

    /**
     * Sets the expression value on every variable with that id and leaves the values as they were
     * if none match; writeConfig throws for read-only configs, and no commit is made.
     */
    public void setVariableValue(int id, int variableId, String value)
        throws ReadOnlyConfigException, IOException {
        ConfigMetaData configMetaData = this.findMetaData(id);
        Config config = this.loadConfig(configMetaData.getId());
        Iterator<Variable> iterator = config.getData().getVariables().iterator();

        while (iterator.hasNext()) {
            Variable variable = iterator.next();
            if (variable.getId() == variableId) {
                variable.setExpressionValue(value);
            }
        }

        this.writeConfig(configMetaData, config);
    }

    /**
     * Matches synonyms by exact name and replaces the words of each match; like setVariableValue,
     * it writes the file but does not commit.
     */
    public void setSynonymWords(int id, String name, String words)
        throws ReadOnlyConfigException, IOException {
        ConfigMetaData configMetaData = this.findMetaData(id);
        Config config = this.loadConfig(configMetaData.getId());
        Iterator<Synonym> iterator = config.getData().getSynonyms().iterator();
        while (iterator.hasNext()) {
            Synonym synonym = iterator.next();
            if (synonym.getName().equals(name)) {
                synonym.setWords(words);
            }
        }

        this.writeConfig(configMetaData, config);
    }

    /**
     * Gives the listed ids consecutive sequences starting at 1 in list order, so [7, 3] gives 7
     * sequence 1 and 3 sequence 2, with a single commit at the end.
     */
    public void reorder(List<Integer> ids) throws ReadOnlyConfigException, IOException {
        int sequence = 0;
        for (Integer id : ids) {
            ConfigMetaData configMetaData = this.findMetaData(id);
            int next = sequence + 1;
            configMetaData.setSequence(sequence);
            this.updateMetaData(id, null, null, null, null, next);
            sequence = next;
        }
        this.commit();
    }

    /**
     * Creates the metadata first to get the id, copies the asset named after templateName into
     * that id's file, then writes name and comment into the file; no commit is made here.
     */
    public ConfigMetaData createConfig(String name, String version, int buildNumber, String comment,
        String templateName) throws ReadOnlyConfigException, IOException {
        ConfigMetaData configMetaData = this.createMetaData(name, version, buildNumber, comment);
        this.copyTemplate("newConfigTemplate-" + templateName + ".jarvis", configMetaData.getId());
        Config config = this.loadConfig(configMetaData.getId());
        config.setName(name);
        config.setComment(comment);
        config.setJarvisVersion(200);
        this.writeConfig(configMetaData, config);
        return configMetaData;
    }

    /**
     * Returns the id the content was saved under. A config without a name is called NewConfig and
     * is always checked for a name clash; a named config is checked only outside bulk import. On a
     * clash, replaceExisting overwrites the matching config; otherwise the name gets a timestamp
     * suffix, turning 'Lights' into 'Lights (<date time>)', and a new config is created.
     */
    public int saveOrMerge(String content, boolean replaceExisting, boolean bulkImport)
        throws ReadOnlyConfigException, IOException {
        Config config = JsonUtil.fromJson(content, Config.class);
        String name = config.getName();
        boolean searchExisting = true;
        ConfigMetaData configMetaData = null;
        if (name == null) {
            name = "NewConfig";
        } else {
            searchExisting = !bulkImport;
        }

        if (searchExisting) {
            // Listing also advances the id and sequence counters, so createMetaData below cannot
            // reuse a stored id.
            List<ConfigMetaData> configs = this.listConfigs();
            Iterator<ConfigMetaData> iterator = configs.iterator();

            while (iterator.hasNext()) {
                ConfigMetaData existing = iterator.next();
                // The loop does not stop at the first hit, and once a timestamp has been appended,
                // later entries are compared with the new name.
                if (name.equals(existing.getName())) {
                    configMetaData = existing;
                    if (!replaceExisting) {
                        String timestamp = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"))
                            .format(new Date());
                        name = name + " (" + timestamp + ")";
                        configMetaData = null;
                    }
                }
            }
        }

        config.setName(name);
        int id;
        if (configMetaData == null) {
            configMetaData = this.createMetaData(name, config.getVersion(),
                config.getBuild(), config.getComment());
            this.writeConfig(configMetaData, config);
            id = configMetaData.getId();
        } else {
            // saveConfigContent parses content again and commits on its own, so the name set on
            // config above does not reach this path.
            this.saveConfigContent(configMetaData.getId(), content, false);
            id = configMetaData.getId();
        }

        // During bulk import no commit is made here; the merge path above has already committed
        // through saveConfigContent.
        if (!bulkImport) {
            this.commit();
        }

        return id;
    }

    /**
     * Clones the file bytes under a new id, then rewrites name, version and build from the new
     * metadata, whose name ends in ' (Copy)'; no commit is made.
     */
    public ConfigMetaData copyConfig(int id)
        throws ReadOnlyConfigException, IOException {
        File sourceFile = this.configFile(id);
        ConfigMetaData source = this.findMetaData(id);
        ConfigMetaData copy = this.createMetaData(source.getName() + " (Copy)",
            source.getVersion(), source.getBuildNumber(), source.getComment());
        FileUtils.copyFile(sourceFile, this.configFile(copy.getId()));
        Config config = this.loadConfig(copy.getId());
        config.setName(copy.getName());
        config.setVersion(copy.getVersion());
        config.setBuild(copy.getBuildNumber());
        config.setJarvisVersion(200);
        this.writeConfig(copy, config);
        return copy;
    }

    /**
     * Directory that holds the '<id>.jarvis' files built by configFile.
     */
    protected abstract File getConfigDir();

    /**
     * Stores changes to an existing metadata record; the save paths call it after writing the
     * file, and updateMetaData calls it as well.
     */
    protected abstract void persistMetaData(ConfigMetaData configMetaData);

    /**
     * Registers newly created metadata; only createMetaData calls it.
     */
    protected abstract void addMetaData(ConfigMetaData configMetaData);

    /**
     * Called by deleteConfig after the config file has been removed.
     */
    protected abstract void removeMetaData(int id);

    /**
     * listConfigs and getOverviews sort the result in place, so it must be a mutable list.
     */
    protected abstract List<ConfigMetaData> readAllMetaData();

    public abstract File getStoragePath();

    /**
     * Opens a bundled asset that copyTemplate uses as the starting file for a new config.
     */
    protected abstract InputStream openAsset(String assetName) throws IOException;

    /**
     * Callers that check the result treat null as an unknown id.
     */
    public abstract ConfigMetaData findMetaData(int id);

    public abstract List<ConfigMetaData> listAll();

    /**
     * Invoked at the end of updateConfig, saveConfigContent, deleteConfig, reorder and non-bulk
     * saveOrMerge.
     */
    public abstract void commit();
}
