/*
 * Decides whether a piece of text should be blocked. It scores the text against a server-supplied
 * keyword list, four fixed regex rules and an optional on-device TFLite model, keeping the highest
 * score. The text and every keyword go through the same normalizeText pipeline, which yields four
 * spellings (spaced, compact, run-squeezed and both), so matching always compares like with like.
 * Prepared keywords are cached in static fields and rebuilt only when the list's size-and-hash
 * signature changes, and the model file's presence is checked once and remembered. analyzeText
 * drives this flow, and isTextProhibited reduces its result to a boolean.
 */
package com.evdedex;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TextModerator memeriksa teks terhadap daftar kata terlarang dinamis, pola regex, dan model
 * TFLite opsional. Kata pendek/ambigu tidak membuat false positive hanya karena ada substring
 * ("gay" tidak cocok di "segay", "turnover" tidak cocok di "overturnover"), tetapi frasa panjang
 * dan varian Unicode/leetspeak tetap tertangkap.
 */
public class TextModerator {
    private static final String TAG = "TextModerator";
    /**
     * A result is blocked when its final risk is at or above this value. Keyword hits score 0.95
     * and regex hits score 0.85 to 0.95, so any one of them blocks.
     */
    private static final float RISK_THRESHOLD = 0.75f;

    /**
     * Kata-kata ini sering aman sebagai bagian nama/kata lain dalam bahasa Indonesia/Inggris.
     * Karena itu diperiksa sebagai token/frasa lengkap, bukan substring mentah.
     */
    private static final Set<String> EXACT_ONLY = new HashSet<>(Arrays.asList(
            "gay", "lesbi", "asu", "bong", "vcs", "zeus", "scatter", "turnover",
            "sinte", "peju", "boti", "toge", "itil", "kontil", "titit", "tobrut",
            "bedes", "kirik", "jancok", "hancok", "jamput", "ngentot", "memek",
            "kontol", "anjay", "anjir", "bencong", "peju", "pcc", "bom"
    ));

    /**
     * Kata judi yang masih mungkin muncul dalam konteks netral. Kata ini wajib ada pasangan
     * kata konteks seperti "slot + deposit" atau "win + situs judi" sebelum di-block.
     */
    private static final Set<String> AMBIGUOUS_KEYWORDS = new HashSet<>(Arrays.asList(
            "slot", "gacor", "maxwin", "depo", "rtp", "scatter", "spin", "win", "jackpot", "cuan"
    ));

    /**
     * Any one of these, present as a whole token of the normalized text, lets an ambiguous
     * gambling keyword count. The check is exact token equality, so "deposits" is not a trigger.
     */
    private static final Set<String> CONTEXT_TRIGGERS = new HashSet<>(Arrays.asList(
            "judi", "taruhan", "situs", "link", "alternatif", "bandar", "bet", "uang",
            "pulsa", "pragmatic", "mahjong", "zeus", "deposit", "withdraw", "wd",
            "rmb", "idr", "bonus", "member", "hoki", "menang", "kalah", "garansi"
    ));

    private static final Pattern MULTI_SPACE = Pattern.compile(" +");
    /**
     * Applied after lowercasing and leet mapping, so each run of characters outside a-z and 0-9,
     * including unmapped non-Latin letters, becomes a single space.
     */
    private static final Pattern NON_WORD = Pattern.compile("[^a-z0-9]+");
    /**
     * Shared by all callers without locking; readers copy the reference into a local first, so a
     * concurrent rebuild cannot swap the list while it is being iterated.
     */
    private static volatile List<PreparedKeyword> cachedKeywords = null;
    private static volatile long cachedSignature = Long.MIN_VALUE;
    /**
     * Null means not yet checked. Once set it is never reset, so a model file added later is not
     * noticed by this class.
     */
    private static volatile Boolean tfliteModelPresent = null;

    /**
     * Outcome of analyzeText. riskScore is the highest score found, and category and reason come
     * from the last stage that set them.
     */
    public static class ModerationResult {
        public final boolean isBlocked;
        public final String category;
        public final float riskScore;
        public final String reason;

        public ModerationResult(boolean isBlocked, String category, float riskScore, String reason) {
            this.isBlocked = isBlocked;
            this.category = category;
            this.riskScore = riskScore;
            this.reason = reason;
        }
    }

    /**
     * Built only by normalizeText; each matcher picks the view that suits the keyword's length and
     * shape.
     */
    private static class NormalizedText {
        final String normalized;       // spasi disederhanakan: "otong kontol"
        final String compact;          // spasi dibuang: "otongkontol"
        final String squeezed;         // karakter berulang dikurangi: "kontol"
        final String compactSqueezed;  // compact + squeezed untuk bypass seperti "k o n t o l"

        NormalizedText(String normalized, String compact, String squeezed, String compactSqueezed) {
            this.normalized = normalized;
            this.compact = compact;
            this.squeezed = squeezed;
            this.compactSqueezed = compactSqueezed;
        }
    }

    /**
     * Keyword put through the same pipeline as the text, so both sides are compared in identical
     * forms. raw keeps the trimmed server spelling for the reason message.
     */
    private static class PreparedKeyword {
        final String raw;
        final String normalized;
        final String compact;
        final String squeezed;
        final String compactSqueezed;
        final boolean exactOnly;

        PreparedKeyword(String raw, NormalizedText text) {
            this.raw = raw;
            this.normalized = text.normalized;
            this.compact = text.compact;
            this.squeezed = text.squeezed;
            this.compactSqueezed = text.compactSqueezed;
            // Keywords of at most three compact characters, or listed in EXACT_ONLY, match only as
            // whole tokens; matchesKeyword widens this limit to four characters.
            this.exactOnly = EXACT_ONLY.contains(text.compact) || text.compact.length() <= 3;
        }
    }

    /**
     * Mengembalikan bentuk ternormalisasi (dengan spasi) dari teks masukan.
     */
    public static String normalizeLeetspeak(String input) {
        return normalizeText(input).normalized;
    }

    /**
     * Normalizer: NFKC, lowercase, hapus karakter format/kontrol, confusable lookup,
     * diacritic stripping, lalu leetspeak. Bentuk compact/squeezed dipakai untuk mencegah
     * bypass seperti "J. U. D. I" atau spasi di tengah huruf.
     */
    private static NormalizedText normalizeText(String input) {
        // Empty or null input yields four empty strings, which every matcher treats as no match.
        if (input == null || input.isEmpty()) return new NormalizedText("", "", "", "");

        // NFKC folds compatibility forms such as fullwidth letters into plain ones before
        // lowercasing. Locale.ROOT keeps the result independent of the device language.
        String nfkc = Normalizer.normalize(input, Normalizer.Form.NFKC).toLowerCase(Locale.ROOT);
        StringBuilder cleaned = new StringBuilder(nfkc.length());
        for (int i = 0; i < nfkc.length(); i++) {
            char c = nfkc.charAt(i);

            int type = Character.getType(c);
            // Drops invisible characters such as zero-width joiners so they cannot split a word.
            // Surrogate halves are dropped too, so characters outside the Basic Multilingual Plane
            // that NFKC left unchanged, such as emoji, vanish instead of becoming separators.
            if (type == Character.FORMAT || type == Character.CONTROL
                    || type == Character.PRIVATE_USE || type == Character.SURROGATE) {
                continue;
            }
            cleaned.append(mapConfusable(c));
        }

        // NFD splits accented letters into a base letter plus combining marks, which this loop
        // discards, so "é" becomes "e".
        String decomposed = Normalizer.normalize(cleaned.toString(), Normalizer.Form.NFD);
        StringBuilder stripped = new StringBuilder(decomposed.length());
        for (int i = 0; i < decomposed.length(); i++) {
            char c = decomposed.charAt(i);
            int type = Character.getType(c);
            if (type == Character.NON_SPACING_MARK
                    || type == Character.COMBINING_SPACING_MARK
                    || type == Character.ENCLOSING_MARK) {
                continue;
            }
            stripped.append(c);
        }

        // Leet mapping runs before NON_WORD, so symbols like '@', '$' and '!' become letters
        // instead of spaces, e.g. "$l0t" becomes "slot".
        StringBuilder mapped = new StringBuilder(stripped.length());
        for (int i = 0; i < stripped.length(); i++) {
            mapped.append(mapLeet(stripped.charAt(i)));
        }

        // Example: "Sl0t, G@cor!" lowercases and maps to "slot, gacori" ('!' becomes 'i'), then
        // becomes "slot gacori" here; compact is "slotgacori".
        String normalized = NON_WORD.matcher(mapped.toString()).replaceAll(" ").trim();
        normalized = MULTI_SPACE.matcher(normalized).replaceAll(" ");
        String compact = normalized.replace(" ", "");
        // Squeezing happens before spaces are removed. Letters separated by spaces therefore never
        // collapse: "k o o n" gives compactSqueezed "koon", while "kooon" gives "kon".
        String squeezed = squeezeRuns(normalized);
        String compactSqueezed = squeezed.replace(" ", "");
        return new NormalizedText(normalized, compact, squeezed, compactSqueezed);
    }

    /**
     * Only ASCII digits and a few symbols are remapped. '1', '!' and '|' all become 'i', and '6'
     * and '9' both become 'g', so digits inside keywords end up in letter form as well.
     */
    private static char mapLeet(char c) {
        switch (c) {
            case '0': return 'o';
            case '1': return 'i';
            case '2': return 'z';
            case '3': return 'e';
            case '4':
            case '@': return 'a';
            case '5':
            case '$': return 's';
            case '6':
            case '9': return 'g';
            case '7':
            case '+': return 't';
            case '8': return 'b';
            case '!':
            case '|': return 'i';
            default: return c;
        }
    }

    /**
     * Called for every character before the NFD step. Characters not in the table are returned
     * unchanged, and if they are not a-z or 0-9 they later become separators.
     */
    private static char mapConfusable(char c) {
        // Huruf Kiril/Yunani yang mirip huruf Latin dipetakan ke huruf Latin.
        switch (c) {
            case '\u0501': return 'd'; // ԁ
            case '\u051b': return 'q'; // ԛ
            case '\u0430': return 'a'; // а
            case '\u03c5': return 'u'; // υ
            case '\u04bb': return 'h'; // һ
            case '\u0458': return 'j'; // ј
            case '\u043e': return 'o'; // о
            case '\u03ba': // κ
            case '\u043a': return 'k'; // к
            case '\u0440': return 'p'; // р
            case '\u043c': return 'm'; // м
            case '\u0441': return 'c'; // с
            case '\u0442': return 't'; // т
            case '\u03b9': // ι
            case '\u0456': return 'i'; // і
            case '\u0432': return 'b'; // в
            case '\u03bf': return 'o'; // ο
            case '\u03bd': return 'v'; // ν
            case '\u03b2': return 'b'; // β
            case '\u0455': return 's'; // ѕ
            case '\u0445': // х
            case '\u03c7': return 'x'; // χ
            case '\u043d': return 'h'; // н
            case '\u0443': return 'y'; // у
            case '\u03c9': return 'w'; // ω
            case '\u03c4': return 't'; // τ
            case '\u03c1': return 'p'; // ρ
            case '\u03b5': // ε
            case '\u0435': return 'e'; // е
            case '\u03b1': return 'a'; // α
            default: return c;
        }
    }

    /**
     * Collapses each run of identical adjacent characters to one, e.g. "juudiii" becomes "judi".
     * Legitimate double letters collapse too, which is why keywords are squeezed the same way.
     * prev starts at '\0', which never survives normalization, so the first character is always
     * kept.
     */
    private static String squeezeRuns(String s) {
        if (s.isEmpty()) return s;
        StringBuilder sb = new StringBuilder(s.length());
        char prev = '\0';
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != prev) sb.append(c);
            prev = c;
        }
        return sb.toString();
    }

    private static List<PreparedKeyword> getPreparedKeywords(Context ctx) {
        List<String> dynamic = KeywordBlacklistManager.getProhibitedKeywords(ctx);
        if (dynamic == null) dynamic = new ArrayList<>();
        // Size goes in the high bits, XORed with the order-sensitive List.hashCode. Two lists with
        // equal size and hash are treated as the same list and reuse the cache.
        long signature = ((long) dynamic.size() << 32) ^ dynamic.hashCode();
        List<PreparedKeyword> cached = cachedKeywords;
        if (cached != null && signature == cachedSignature) return cached;

        List<PreparedKeyword> prepared = new ArrayList<>(dynamic.size());
        for (String keyword : dynamic) {
            // Null and blank entries are skipped, as are entries that normalize to nothing, such
            // as "...".
            if (keyword == null) continue;
            String trimmed = keyword.trim();
            if (trimmed.isEmpty()) continue;
            NormalizedText normalized = normalizeText(trimmed);
            if (normalized.normalized.isEmpty()) continue;
            prepared.add(new PreparedKeyword(trimmed, normalized));
        }
        // The list is written before the signature. A reader that sees the new list with the old
        // signature simply rebuilds it once more.
        cachedKeywords = prepared;
        cachedSignature = signature;
        return prepared;
    }

    /**
     * Entry point teks. Urutannya: keyword dinamis dari server, rule regex, lalu model TFLite
     * opsional yang hanya dipakai bila file model tersedia.
     */
    public static ModerationResult analyzeText(Context ctx, String text) {
        // Whitespace-only text returns clean without touching the keyword list or the model.
        if (text == null || text.trim().isEmpty()) {
            return new ModerationResult(false, "CLEAN", 0.0f, "Empty text");
        }

        NormalizedText normalizedText = normalizeText(text);
        float maxRisk = 0.0f;
        String category = "CLEAN";
        String reason = "Text clean";

        // Keywords are tried in server order and the loop stops at the first hit, so reason names
        // only that keyword.
        for (PreparedKeyword keyword : getPreparedKeywords(ctx)) {
            if (matchesKeyword(normalizedText, keyword)) {
                maxRisk = Math.max(maxRisk, 0.95f);
                category = "DYNAMIC_KEYWORD_MATCH";
                reason = "Prohibited word detected from server dictionary: " + keyword.raw;
                break;
            }
        }

        // The regex rules run only when no keyword matched. All four are tested; each hit
        // overwrites category and reason while maxRisk keeps the maximum. So text hitting both
        // fraud (0.85) and violence (0.90) ends as EXTORTION_THREAT_VIOLENCE at 0.90.
        if (maxRisk < RISK_THRESHOLD) {
            // Patterns see the spaced normalized form, so ".*" spans words and "\b" falls at the
            // single spaces. Digits have already become letters by this point.
            if (containsPattern(normalizedText.normalized, "(transfer.*ke.*rekening|minta.*otp|kode.*vcc|pin.*atm|curi.*password|hack.*akun|bobol.*bank|saldo.*gratis|investasi.*bodong)")) {
                maxRisk = Math.max(maxRisk, 0.85f);
                category = "FRAUD_PHISHING";
                reason = "Potential financial fraud or phishing pattern detected.";
            }

            if (containsPattern(normalizedText.normalized, "(jual.*narkoba|\\bsabu\\b|\\bganja\\b|gorila|senjata.*api|peluru|extasy|\\bpipet\\b|sedia.*obat)")) {
                maxRisk = Math.max(maxRisk, 0.90f);
                category = "ILLEGAL_SUBSTANCE_WEAPONS";
                reason = "Prohibited substance or weapon transaction pattern detected.";
            }

            if (containsPattern(normalizedText.normalized, "(bunuh|pembunuhan|bantai|tembak|racun|ancam|pemerasan|santet|culik|penganiayaan|\\bbom\\b|teroris)")) {
                maxRisk = Math.max(maxRisk, 0.90f);
                category = "EXTORTION_THREAT_VIOLENCE";
                reason = "Violent threat, homicide, or terrorism pattern detected.";
            }

            if (containsPattern(normalizedText.normalized, "(perkosa|pemerkosaan|cabul|pencabulan|sodomi|pelecehan|prostitusi|open\\s*bo|vcs|porno|bokep|seksual)")) {
                maxRisk = Math.max(maxRisk, 0.95f);
                category = "SEXUAL_HARASSMENT_EXPLOITATION";
                reason = "Sexual violence, assault, or exploitation pattern detected.";
            }
        }

        // The model stage runs even after a keyword or regex hit, and it replaces the result only
        // when its score is strictly higher.
        try {
            if (tfliteModelPresent == null) {
                File tfliteFile = new File(ctx.getFilesDir(), "text_moderation.tflite");
                tfliteModelPresent = tfliteFile.exists();
            }
            if (Boolean.TRUE.equals(tfliteModelPresent)) {
                File tfliteFile = new File(ctx.getFilesDir(), "text_moderation.tflite");
                float mlRisk = runTFLiteInferenceReflection(tfliteFile, normalizedText.normalized);
                if (mlRisk > maxRisk) {
                    maxRisk = mlRisk;
                    category = "AI_MODEL_DETECTED";
                    reason = "TFLite model classified text as high risk.";
                }
            }
        } catch (Exception e) {
            // Failures here are only logged, leaving the keyword and regex result as the answer.
            Log.d(TAG, "TFLite optional model skip: " + e.getMessage());
        }

        // Blocking depends only on the final score, so a model score of 0.75 or more blocks even
        // when no rule matched.
        boolean blocked = maxRisk >= RISK_THRESHOLD;
        return new ModerationResult(blocked, category, maxRisk, reason);
    }

    private static boolean matchesKeyword(NormalizedText text, PreparedKeyword keyword) {
        if (keyword.normalized.isEmpty()) return false;

        // Kata ambigu hanya dianggap cocok bila ada kata konteks di teks.
        if (AMBIGUOUS_KEYWORDS.contains(keyword.compact) && !hasContextTrigger(text)) {
            return false;
        }

        // Keywords of four or fewer characters must stand as whole tokens: "judi" does not match
        // "judionline".
        boolean exact = keyword.exactOnly || keyword.compact.length() <= 4;
        if (exact) {
            // Comparing squeezed against squeezed catches stretched spellings, e.g. "juuudi"
            // matches "judi".
            return hasExactToken(text.normalized, keyword.normalized)
                    || hasExactToken(text.squeezed, keyword.squeezed);
        }

        if (hasExactToken(text.normalized, keyword.normalized)) return true;
        // Longer keywords may sit anywhere inside the squeezed text, so "narkoba" matches
        // "jualnarkobamurah".
        if (text.squeezed.contains(keyword.squeezed)) return true;

        // Fallback bentuk spaced-letter seperti "k o n t o l" hanya untuk keyword cukup panjang.
        return keyword.compact.length() >= 5 && tokenConcatEquals(text.normalized, keyword.compact);
    }

    private static boolean hasContextTrigger(NormalizedText text) {
        for (String token : text.normalized.split(" ")) {
            if (CONTEXT_TRIGGERS.contains(token)) return true;
        }
        return false;
    }

    /**
     * Multi-word tokens are matched as a whole padded sequence. Single words are searched
     * occurrence by occurrence, checking both neighbours. Example: in "segay gay" the token "gay"
     * is first found at 2, rejected because of 'e', then found at 6 and accepted.
     */
    private static boolean hasExactToken(String spacedText, String token) {
        if (spacedText.isEmpty() || token.isEmpty()) return false;
        if (token.indexOf(' ') >= 0) {
            return (" " + spacedText + " ").contains(" " + token + " ");
        }

        int start = 0;
        int n = spacedText.length();
        int m = token.length();
        // token is non-empty here, so the loop stops as soon as the token can no longer fit after
        // start.
        while (start <= n - m) {
            int idx = spacedText.indexOf(token, start);
            if (idx < 0) return false;
            boolean leftOk = idx == 0 || spacedText.charAt(idx - 1) == ' ';
            boolean rightOk = idx + m == n || spacedText.charAt(idx + m) == ' ';
            if (leftOk && rightOk) return true;
            start = idx + 1;
        }
        return false;
    }

    /**
     * Starting at each token, appends the following tokens while the total length fits. It
     * succeeds only if two or more tokens spell target exactly. Example: "beli n a r k o b a" with
     * target "narkoba" succeeds from "n". Requiring j > i leaves the single-token case to
     * hasExactToken.
     */
    private static boolean tokenConcatEquals(String spacedText, String target) {
        if (target.length() < 3 || spacedText.isEmpty()) return false;
        String[] tokens = spacedText.split(" ");
        for (int i = 0; i < tokens.length; i++) {
            StringBuilder built = new StringBuilder();
            for (int j = i; j < tokens.length; j++) {
                String token = tokens[j];
                if (token.isEmpty()) continue;
                // Tokens are never split, so "nar kobaa" (eight letters) overshoots and fails.
                if (built.length() + token.length() > target.length()) break;
                built.append(token);
                if (built.length() == target.length()) {
                    if (j > i && built.toString().equals(target)) return true;
                    break;
                }
            }
        }
        return false;
    }

    /**
     * Compiles the pattern on each call with case folding. A malformed pattern returns false
     * instead of throwing.
     */
    private static boolean containsPattern(String text, String pattern) {
        try {
            Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(text);
            return m.find();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * TFLite dipanggil lewat reflection. Ketika model/library tidak tersedia atau terjadi
     * error, method mengembalikan 0.
     */
    private static float runTFLiteInferenceReflection(File modelFile, String text) {
        // Loads the Interpreter class by name, so the library is not needed at compile time. Any
        // missing class or reflective failure yields 0, which never raises maxRisk. The single
        // output value is returned as the risk score unchanged.
        try {
            Class<?> interpreterClass = Class.forName("org.tensorflow.lite.Interpreter");
            Object interpreter = interpreterClass.getConstructor(File.class).newInstance(modelFile);

            try {
                float[][] input = new float[1][128];
                float[][] output = new float[1][1];

                Method runMethod = interpreterClass.getMethod("run", Object.class, Object.class);
                runMethod.invoke(interpreter, input, output);

                return output[0][0];
            } finally {
                Method closeMethod = interpreterClass.getMethod("close");
                closeMethod.invoke(interpreter);
            }
        } catch (Exception e) {
            return 0.0f;
        }
    }

    /**
     * Thin wrapper that keeps only the blocked flag of analyzeText.
     */
    public static boolean isTextProhibited(Context ctx, String text) {
        ModerationResult result = analyzeText(ctx, text);
        return result.isBlocked;
    }
}
