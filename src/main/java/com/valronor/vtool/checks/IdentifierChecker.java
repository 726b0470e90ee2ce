package com.valronor.vtool.checks;

import com.valronor.vtool.ArgumentReader;
import com.valronor.vtool.metadata.ArticleMeta;
import com.valronor.vtool.metadata.AuthorName;
import com.valronor.vtool.metadata.ItemMeta;
import com.valronor.vtool.resources.ChecksumCalculator;
import com.valronor.vtool.resources.JsonUtils;
import com.valronor.vtool.result.ResultReporter;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * This class checks for Identifier Replacements
 * 
 */
public final class IdentifierChecker extends ResultReporter {
	/**
	 * Built once per instance; the same calculator produces every comparison key, so all keys
	 * compare like with like.
	 */
	private final ChecksumCalculator normalizer;
	private final Map<String, Object> checksConfig;
	private static IdentifierChecker identifierInstance;

	/**
	 * Reads the rule table once, when the singleton is first built. The rules apply to every later
	 * call.
	 */
	private IdentifierChecker() throws IOException, NoSuchAlgorithmException {
		checksConfig = JsonUtils.loadResourceMap("config/xml/idents-checks.json");
		normalizer = new ChecksumCalculator();
	}

	/**
	 * check duplication of identifiers across cross-reference entries
	 * 
	 * @param crossrefs
	 * @param exceptions
	 */
	public final void checkIdentifierReplacements(final Stack<ItemMeta> crossrefs, final Map<String, String> exceptions) {
		// Suppressing IDN523c also turns off the IDN523d report, because both come from this one
		// pass.
		if (exceptions.containsKey("IDN523c")) {
			return;
		}

		final Map<String, Object> izmrules = ArgumentReader.asStringMap(checksConfig.get("IDNRAI"));
		final Map<String, String> replacemap = ArgumentReader.asStringMap(izmrules.get("replace-chars"));
		final List<String> repls = ArgumentReader.asStringList(izmrules.get("replace-patterns"));

		// Every cross-reference that has an author is compared against the whole stack, itself
		// included. This makes the pass quadratic in the stack size.
		for (int i = 0; i < crossrefs.size(); i++) {
			final ItemMeta crossref = crossrefs.get(i);
			if (crossref.getAuthor() != null) {
				boolean isUnique = true;
				// The first key is built without the title. Only an entry that shares this key
				// with another entry is later compared with its title included.
				String norms = buildComparisonKey(crossref, replacemap, repls, false);

				int ctr = 0;
				for (Iterator<ItemMeta> mitr = crossrefs.iterator(); mitr.hasNext();) {
					final ItemMeta crossref2 = mitr.next();
					final String norms2 = buildComparisonKey(crossref2, replacemap, repls, false);
					if (norms2.equals(norms)) {
						ctr++;
					}
					// Each entry matches itself, so the count reaches 2 only when some other entry
					// yields the same key. The loop stops as soon as that happens.
					if (ctr > 1) {
						isUnique = false;
						break;
					}
				}

				final Map<String, String> defmap;
				if (isUnique) {
					defmap = ArgumentReader.asStringMap(checksConfig.get("IDN523c"));
				} else {
					// A non-unique entry is compared on the key that includes the title. The two
					// reports therefore expect different values.
					norms = buildComparisonKey(crossref, replacemap, repls, true);
					defmap = ArgumentReader.asStringMap(checksConfig.get("IDN523d"));
				}

				final String group = crossref.getAuthor();
				// Keeps only the text after the first "-". If there is no "-", indexOf gives -1,
				// so the whole author string is compared.
				final String groupname = group.substring(group.indexOf("-") + 1, group.length());
				if (!norms.equals(groupname)) {
					reportError(defmap.get("id"), defmap.get("type"), defmap.get("message"), crossref.getYear());
				}
			}
		}
	}

	/**
	 * This method checks duplication of identifiers across group of contributors
	 * 
	 * @param authors
	 * @param exceptions
	 */
	public final void checkTitleSuffixes(final Stack<AuthorName> authors, final Map<String, String> exceptions) {
		if (exceptions.containsKey("IDN525c")) {
			return;
		}
		final Map<String, Object> izmrules = ArgumentReader.asStringMap(checksConfig.get("IDNRAI"));
		final Map<String, String> defmap = ArgumentReader.asStringMap(checksConfig.get("IDN525c"));
		final Map<String, String> replacemap = ArgumentReader.asStringMap(izmrules.get("replace-chars"));
		final List<String> repls = ArgumentReader.asStringList(izmrules.get("replace-patterns"));

		for (int i = 0; i < authors.size(); i++) {
			final AuthorName auth = authors.get(i);
			// Entries without a middle name are skipped. When present, its text after the first
			// "-" (or the whole value if there is none) must equal the normalized first name.
			if (auth.getMiddleName() != null) {
				final String norm = normalizeText(auth.getFirstName(), replacemap, repls);
				final String middle = auth.getMiddleName();
				final String middlename = middle.substring(middle.indexOf("-") + 1, middle.length());
				if (!norm.equals(middlename)) {
					reportError(defmap.get("id"), defmap.get("type"), defmap.get("message"), auth.getLastName());
				}
			}
		}
	}

	/**
	 * This method checks duplication of identifiers across citation
	 * references
	 * 
	 * @param refs
	 * @param exceptions
	 */
	public final void checkAuthorSuffixes(final Stack<ArticleMeta> refs, final Map<String, String> exceptions) {
		if (exceptions.containsKey("IDN524c")) {
			return;
		}

		final Map<String, Object> izmrules = ArgumentReader.asStringMap(checksConfig.get("IDNRAI"));
		final Map<String, String> defmap = ArgumentReader.asStringMap(checksConfig.get("IDN524c"));
		final Map<String, String> replacemap = ArgumentReader.asStringMap(izmrules.get("replace-chars"));
		final List<String> repls = ArgumentReader.asStringList(izmrules.get("replace-patterns"));

		for (int i = 0; i < refs.size(); i++) {
			final ArticleMeta mrf = refs.get(i);
			// Entries without a type are skipped. The type's text after the first "-" must equal
			// the normalized label.
			if (mrf.getType() != null) {
				final String normtextstr = normalizeText(mrf.getLabel(), replacemap, repls);
				final String titlestr = mrf.getType();
				final String titleentstr = titlestr.substring(titlestr.indexOf("-") + 1, titlestr.length());
				if (!normtextstr.equals(titleentstr)) {
					reportError(defmap.get("id"), defmap.get("type"), defmap.get("message"), mrf.getSource());
				}
			}
		}
	}

	/**
	 * This method normalizes the given text value
	 * 
	 * @param text Given text
	 * @param replacechars Given char map for replacing values
	 * @param patterns Given pattern list for replacing
	 * 
	 * @return normalized value
	 */
	private String normalizeText(String text, final Map<String, String> replacechars, final List<String> patterns) {
		// Patterns are stripped before characters are replaced, so they match the original
		// characters. Upper-casing before calculate makes the result case-insensitive.
		text = stripPatterns(text, patterns);
		text = replaceChars(text, replacechars);
		text = text.toUpperCase();
		text = normalizer.calculate(text);
		return text;
	}

	/**
	 * This method builds formatted value for the given cross-reference
	 * 
	 * @param entry Given entry
	 * @param replacemap Given char map for replacing values
	 * @param repls Given pattern list for replacing
	 * @param checktitle Given flag for adding title
	 * 
	 * @return formatted value
	 */
	private String buildComparisonKey(ItemMeta entry, Map<String, String> replacemap, List<String> repls, boolean checktitle) {
		// Each field is stripped before joining. The "|" separators are added afterwards, so the
		// patterns never remove them.
		String comparestr = joinEntryFields(entry, repls, checktitle);
		comparestr = replaceChars(comparestr, replacemap);
		comparestr = comparestr.toUpperCase();
		comparestr = normalizer.calculate(comparestr);
		return comparestr;
	}

	/**
	 * This method provides replacing for the given char values with the mapped
	 * char values
	 * 
	 * @param originaltext
	 * @param replacemap
	 * 
	 * @return replaced text
	 */
	private static String replaceChars(String originaltext, final Map<String, String> replacemap) {
		// Null and empty input are returned unchanged.
		if ((originaltext == null) || (originaltext.length() == 0)) {
			return originaltext;
		}

		final char[] chars = originaltext.toCharArray();
		final StringBuilder strbld = new StringBuilder(chars.length);
		for (int i = 0; i < chars.length; i++) {
			char curr = chars[i];
			// Lookup is one UTF-16 char at a time. The map's keys must be single-char strings, and
			// each half of a surrogate pair is looked up on its own.
			final String currstr = new String(new char[] { curr });
			if (!replacemap.containsKey(currstr)) {
				strbld.append(currstr);
			} else {
				strbld.append(replacemap.get(currstr));
			}
		}
		return strbld.toString();
	}

	/**
	 * This method removes specified pattern characters from given entry fields
	 * 
	 * @param entry Given entry
	 * @param replacepatterns Given pattern list to remove
	 * 
	 * @return Formatted value
	 */
	private String joinEntryFields(ItemMeta entry, final List<String> replacepatterns, boolean checktitle) {
		// Field boundaries are kept by the separators. Volume "12" with issue "3" gives
		// "J|12|3|D", while volume "1" with issue "23" gives "J|1|23|D".
		final StringBuilder retstr = new StringBuilder();

		retstr.append(stripPatterns(entry.getJournal(), replacepatterns));
		retstr.append("|");
		retstr.append(stripPatterns(entry.getVolume(), replacepatterns));
		retstr.append("|");
		retstr.append(stripPatterns(entry.getIssue(), replacepatterns));
		retstr.append("|");
		retstr.append(stripPatterns(entry.getDoi(), replacepatterns));
		if (checktitle) {
			retstr.append("|");
			retstr.append(stripPatterns(entry.getTitle(), replacepatterns));
		}
		return retstr.toString();
	}

	/**
	 * This method removes specified pattern characters from given text
	 * 
	 * @param text Given text
	 * @param replacepatterns Given pattern list to remove
	 * 
	 * @return Modified text
	 */
	private static String stripPatterns(String text, final List<String> replacepatterns) {
		for (final Iterator<String> replacepattern = replacepatterns.iterator(); replacepattern.hasNext();) {
			final String havepattern = replacepattern.next();
			// Each entry is applied as a regular expression, in list order, to the result of the
			// previous one.
			text = text.replaceAll(havepattern, "");
		}
		return text;
	}

	/**
	 * This creates single instance of Identifier checker
	 * 
	 * @return Instance of Identifier checker
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static IdentifierChecker getInstance() throws IOException, NoSuchAlgorithmException {
		if (identifierInstance == null) {
			identifierInstance = new IdentifierChecker();
		}
		return identifierInstance;
	}
}
