/*
 * Loads key-to-text translations for one locale from a single ".trans" file and answers lookups
 * from a static map. init picks the locale, falling back to the JVM default, and stores it in
 * App.locale. findTranslation then builds candidate names from most general to most specific and
 * takes the most specific file that exists in App.userLanguageDirectory. loadTranslation reads
 * that file's "key~value" lines into the shared map without overwriting keys already present. get
 * returns the mapped text, or the key itself when nothing usable is found.
 */
package lv.utils;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import lv.app.App;
import lv.log.Log;

public class Translate {
	/**
	 * Shared by all callers and never cleared, so keys loaded by an earlier init call stay in
	 * place and win over keys in later files.
	 */
	private static HashMap<String,String> translations = new HashMap<String,String>(1000);
	private static final String SEPARATOR = "~";
	
	public static void init() {
		Locale def = Locale.getDefault();
		Log.log.fine("Default Locale is: "+def.getDisplayName());
		init(def);
	}

	public static void init(Locale newLocale) {
		App.locale = (newLocale != null) ? newLocale : 
												Locale.getDefault();
		Log.log.finer("Using Locale: " + App.locale.getDisplayName() + 
			" for " + App.locale.getDisplayCountry());
		Log.log.finer(
			"Default language, localized for your locale is: " +
			App.locale.getDisplayLanguage(App.locale));
		Log.log.finer(
			"Default country name, localized for your locale is: " +
			App.locale.getDisplayCountry(App.locale));

		addTranslation();
	}

	private static void addTranslation() {
		Log.log.fine("Looking for translation in : " + 
		               App.userLanguageDirectory);
		// Comparing the map size before and after loading shows whether this file added any new
		// keys; a file whose keys were all present already is reported as no translation found.
		int startSize = translations.size();
		File transFile = findTranslation(App.userLanguageDirectory,App.locale);
		if(transFile != null) {
			loadTranslation(transFile);
		}
		if(startSize < translations.size()) {
			Log.log.info("Locale language is " + 
			                       App.locale.getDisplayLanguage(App.locale) + 
			                       " in country " + 
			                       App.locale.getDisplayCountry(App.locale));
		} else {
			Log.log.warning("No Translation found for " + 
			                       App.locale.getDisplayLanguage(App.locale) + 
			                       " in country " + 
			                       App.locale.getDisplayCountry(App.locale) + 
			                       " defaulting to Programmer's English");
		}
	}


	/**
	 * A null key gives the literal "null"; a key that is missing, mapped to null, or asked for
	 * before any load comes back unchanged.
	 */
	public static String get(String key) {
		if(key == null)
			return "null";
		if(translations.size() == 0)
			return key;	// no translation loaded
		if(translations.containsKey(key)) {
			String value = translations.get(key);
			if(value == null)
				return key;	// key listed without a translation
			return value;
		}
		Log.log.fine("Can't find translation for ("+key+") - returning unchanged.");
		return key;
	}
	
	/**
	 * dir is joined to each name with no separator added, so it must end with its own path
	 * separator; searching from the end returns the most specific existing file.
	 */
	private static File findTranslation(String dir,Locale locale) {
		List<String> names = Translate.getTranslationNames(dir, locale);
		File fn = null;
		// The match we want is last in the list so search from the end
		for(int i=names.size()-1; i>=0; i--) {
			fn = new File(dir + names.get(i));
			if(fn.exists())
				return fn;
		}
		// nothing found, log the names that were tried
		String ts = "";
		for(String name : names) {
			if(!ts.isEmpty())
				ts += ", ";
			ts += name;
		}
		Log.log.warning("Unable to find translation (" + ts + ")");
		return null;
	}

	/**
	 * Names go from general to specific and always start with the English file: fr_CA gives
	 * LV_en.trans, LV_fr.trans, LV_fr_CA.trans, while for plain en the contains check keeps
	 * LV_en.trans from appearing twice. A country is added only after a language, and a variant
	 * only after a country; baseName is not used in the names.
	 */
	protected static List<String> getTranslationNames(String baseName, Locale locale) {
		List<String> result = new ArrayList<String>();
		String language = locale.getLanguage();
		String country = locale.getCountry();
		String variant = locale.getVariant();
		String ts = "LV_";

		result.add("LV_en.trans");
		if(language.isEmpty())
			return result;
		ts += language;
		if(!result.contains(ts + ".trans"))
			result.add(ts + ".trans");

		if(country.isEmpty())
			return result;
		ts += "_" + country;
		result.add(ts + ".trans");

		if(variant.isEmpty())
			return result;
		ts += "_" + variant;
		result.add(ts + ".trans");
		
		return result;
	}

	/**
	 * Only add translation if it doesn't already exist.
	 * 
	 * @param f
	 */
	private static void loadTranslation(File f) {
		if(f == null)
			return;
		Log.log.finer("Reading translation data from "+f.getName());
		BufferedReader br = null;
		String line = null;
		String[] sa = null;
	
		try {
			br = Files.newBufferedReader(f.toPath(), StandardCharsets.UTF_8);
			while((line = br.readLine()) != null) {
				if(line.startsWith("#"))
					continue;
				// "hello~bonjour" splits into two parts; a line with no "~", or only a trailing
				// one, gives one part and a null value, which get treats as untranslated; two or
				// more "~" give three or more parts and the line is logged as bad.
				sa = line.split(SEPARATOR);
				if(sa.length == 2 || sa.length == 1) {
					String value = null;
					if(sa.length == 2)
						value = sa[1];
					if(!translations.containsKey(sa[0])) {	// don't replace existing one with same key
						translations.put(sa[0],value);
					}
				}
				else {
					Log.log.severe("Bad translation: " + line); 
				}
			}
		} catch (Exception e) {
			Log.log.severe("Translation file error: " + f.getName() + " " + e.getMessage());
		} finally {
			try {
				br.close();
			} catch (Exception e1) {
				Log.log.severe("Translation file close error: " + f.getName() + " " + e1.getMessage());
			}
		}
	}
}
