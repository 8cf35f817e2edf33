/*
 * Serves CKEditor as a single JavaScript resource. When asked for its id, provide returns a
 * resource whose write emits three things in order: a base-path global, the editor script read
 * from the bundle, and a language file with a detect override. The base path is written before the
 * script so it is already defined when the script runs.
 */
package com.fenmevo.internal;

import java.io.IOException;
import java.net.URL;

import net.galbenia.ajax.internal.util.Util;
import net.galbenia.ajax.model.JavaScriptResource;
import net.galbenia.ajax.model.RenderContext;
import net.galbenia.ajax.model.Resource;
import net.galbenia.ajax.model.ResourceProvider;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public class CkEditorResourceProvider extends ResourceProvider {

	private static final String CKEDITOR_BUNDLE = "com.fenmevo";
	private static final String CKEDITOR_BASE_PATH = "resources/ckeditor/";

	private static final String CKEDITOR_ID = "com.fenmevo";
	
	@Override
	public Resource provide(String id) {		
		// Any other id, including null, yields null because equals is called on the constant.
		if (CKEDITOR_ID.equals(id))
			return new CKEditorResource(CKEDITOR_BUNDLE);
		return null;
	}

	private static class CKEditorResource extends Resource {

		private CKEditorResource(String pid) {
			super(JavaScriptResource.TYPE, pid);
		}

		@Override
		public void write(Appendable os, RenderContext context) throws IOException {
			appendCKEditorConfig(os, context);
			appendCkEditor(os);
			appendLanguage(os, context);
		}
		
		private void appendCKEditorConfig(Appendable os, RenderContext context) throws IOException {
			os.append("CKEDITOR_BASEPATH= '" + context.base + "/web/" + CKEDITOR_BUNDLE + "/ckeditor/';");
			os.append("\n");
		}

		private void appendCkEditor(Appendable os) throws IOException
		{
			Bundle bundle = Platform.getBundle(CKEDITOR_BUNDLE);
			URL ckJSS = bundle.getEntry(CKEDITOR_BASE_PATH + "ckeditor.js");
			os.append(Util.stringBuilder(ckJSS.openStream()));
			os.append("\n");			
		}
		
		private void appendLanguage(Appendable os, RenderContext context) throws IOException {
			// A locale with no country gives an empty country, so the first candidate becomes
			// "fr-" and the lookup falls through to "fr".
			String country = context.locale.getCountry().toLowerCase();
			String language = context.locale.getLanguage().toLowerCase();
			// Candidates run from most to least specific; for locale fr_CA they are "fr-ca", "fr",
			// "en".
			String[] langs = new String[] { language + "-" + country, language, "en" };
			String selectedLang = null;
			URL languageJsUrl = null;
			// Use the most specific language file present in the bundle
			for (int i = 0; i < langs.length && languageJsUrl == null; i++) {
				selectedLang = langs[i];
				languageJsUrl = Platform.getBundle(CKEDITOR_BUNDLE).getEntry(
						CKEDITOR_BASE_PATH + "lang/" + selectedLang + ".js");
			}
			os.append(Util.stringBuilder(languageJsUrl.openStream()));
			os.append("\n");
			// Forcing detect makes the editor use the language whose file was just appended, for
			// example "fr" when only fr.js exists.
			os.append("CKEDITOR.lang.detect= function() { return \"" + selectedLang + "\"; };");
			os.append("\n");
		}
	}

}
