/*
 * Loads message files for a fixed set of languages from the plugin's lang folder and returns
 * color-translated messages for the active language. On first run, bundled defaults are copied
 * into that folder. The constructor reads the active language from the plugin config and loads
 * every file into a map keyed by language code. getMessage looks in the active language, then in
 * Russian, then returns a visible placeholder. setLanguage stores the choice in the config.
 */
package ru.brimeza.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.YamlConfiguration;

import ru.brimeza.AuthPlugin;

public class LanguageManager {
    private final AuthPlugin plugin;
    /**
     * Holds only languages whose file parsed and contains a messages section, so a present key
     * means that language can answer lookups.
     */
    private final Map<String, YamlConfiguration> languages;
    private final File langDir;
    private String currentLanguage;
    /**
     * A language code missing from this list is never loaded or selectable.
     */
    private static final List<String> AVAILABLE_LANGUAGES = Arrays.asList("ru", "en");

    public LanguageManager(AuthPlugin plugin) {
        this.plugin = plugin;
        this.languages = new HashMap<>();
        this.langDir = new File(plugin.getDataFolder(), "lang");
        
        if (!langDir.exists()) {
            langDir.mkdirs();
        }
        
        // Falls back to "ru" when the config has no language entry.
        this.currentLanguage = plugin.getConfig().getString("language", "ru");
        loadLanguages();
    }

    private void loadLanguages() {
        // Очищаем текущие языки
        languages.clear();
        
        // Загружаем каждый доступный язык
        for (String lang : AVAILABLE_LANGUAGES) {
            loadLanguage(lang);
        }
        
        // Проверяем, что текущий язык существует
        if (!languages.containsKey(currentLanguage)) {
            // Runs after every file has been tried, so a configured language that failed to load
            // switches to "ru".
            plugin.getLogger().warning("Язык " + currentLanguage + " не найден, использую русский язык");
            currentLanguage = "ru";
        }
    }

    private void loadLanguage(String lang) {
        File langFile = new File(langDir, lang + ".yml");
        
        // Если файл не существует, копируем его из ресурсов
        if (!langFile.exists()) {
            // Existing files are never overwritten, so edits on disk survive; only a missing file
            // is copied from the plugin jar.
            try (InputStream in = plugin.getResource("lang/" + lang + ".yml")) {
                if (in != null) {
                    Files.copy(in, langFile.toPath());
                    plugin.getLogger().info("Создан языковой файл: " + lang + ".yml");
                } else {
                    plugin.getLogger().severe("Не найден ресурс языкового файла: " + lang + ".yml");
                    // With no file there is nothing to parse, so this language stays out of the
                    // map.
                    return;
                }
            } catch (IOException e) {
                plugin.getLogger().severe("Ошибка при создании языкового файла: " + e.getMessage());
                return;
            }
        }
        
        try {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(langFile);
            // Проверяем, что конфигурация содержит секцию messages
            if (config.contains("messages")) {
                languages.put(lang, config);
                plugin.getLogger().info("Загружен языковой файл: " + lang + ".yml");
            } else {
                plugin.getLogger().severe("Языковой файл " + lang + ".yml не содержит секцию messages!");
            }
        } catch (Exception e) {
            plugin.getLogger().severe("Ошибка при загрузке языкового файла: " + e.getMessage());
        }
    }

    public String getMessage(String key) {
        YamlConfiguration config = languages.get(currentLanguage);
        if (config != null) {
            // Keys are relative to messages, so key "login.success" reads messages.login.success,
            // and "&a" codes become chat colors.
            String message = config.getString("messages." + key);
            if (message != null) {
                return ChatColor.translateAlternateColorCodes('&', message);
            }
        }
        
        // Если сообщение не найдено в текущем языке, пробуем русский
        if (!currentLanguage.equals("ru")) {
            YamlConfiguration ruConfig = languages.get("ru");
            if (ruConfig != null) {
                String message = ruConfig.getString("messages." + key);
                if (message != null) {
                    return ChatColor.translateAlternateColorCodes('&', message);
                }
            }
        }
        
        // Reached when neither language has the key, so getMessage("x") gives a red "Missing
        // message: x" rather than null.
        return ChatColor.RED + "Missing message: " + key;
    }

    public void reloadLanguages() {
        // Rereads files from disk but keeps currentLanguage unless that language no longer loads.
        loadLanguages();
    }

    public boolean setLanguage(String lang) {
        if (!AVAILABLE_LANGUAGES.contains(lang)) {
            return false;
        }
        
        // Only the fixed list is checked, not the loaded map, so a listed language whose file
        // failed still gets selected and getMessage then answers from Russian.
        currentLanguage = lang;
        plugin.getConfig().set("language", lang);
        // Writes the config to disk so the choice survives restarts.
        plugin.saveConfig();
        return true;
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public List<String> getAvailableLanguages() {
        return AVAILABLE_LANGUAGES;
    }
}
