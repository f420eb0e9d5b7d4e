// Stand-in for the app's backend: its server strings are the texts of the app's own
// src/main/res/values*/strings.xml (per language), read at run time and decoded the way aapt decodes <string> values.
package com.veldavik.standin.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

final class AppStrings {
    static final String VERSION_KEY = "0_version";

    private static final Pattern STRING = Pattern.compile("<string(\\s[^>]*?)(?:/>|>(.*?)</string\\s*>)", Pattern.DOTALL);
    private static final Pattern NAME = Pattern.compile("\\bname\\s*=\\s*\"([^\"]*)\"");
    private static final Pattern ENTITY = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|lt|gt|quot|apos|amp);");

    private AppStrings() {
    }

    /**
     * The texts for a locale such as "es_US" (null: the default): res/values/strings.xml overlaid with values-es/ and
     * values-es-rUS/ where they exist, as Android picks them, plus VERSION_KEY: a checksum of them all.
     */
    static Map<String, String> load(File resDir, String locale) throws IOException {
        String[] parts = locale == null ? new String[]{""} : locale.split("[_-]");
        Map<String, String> texts = new LinkedHashMap<>();
        for (String dir : new String[]{"values", "values-" + parts[0], parts.length > 1 ? "values-" + parts[0] + "-r" + parts[1] : ""}) {
            File file = new File(resDir, dir + "/strings.xml");
            if (dir.equals("values") || !parts[0].isEmpty() && !dir.isEmpty() && file.isFile())
                texts.putAll(texts(file));
        }
        CRC32 crc = new CRC32();
        for (Map.Entry<String, String> e : texts.entrySet())
            crc.update((e.getKey() + "=" + e.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        Map<String, String> result = new LinkedHashMap<>();
        result.put(VERSION_KEY, Long.toString(crc.getValue()));
        result.putAll(texts);
        return result;
    }

    private static Map<String, String> texts(File stringsXml) throws IOException {
        String xml = new String(Files.readAllBytes(stringsXml.toPath()), StandardCharsets.UTF_8)
                .replaceAll("(?s)<!--.*?-->", "");
        Map<String, String> texts = new LinkedHashMap<>();
        Matcher m = STRING.matcher(xml);
        while (m.find()) {
            Matcher name = NAME.matcher(m.group(1));
            if (name.find())
                texts.put(name.group(1), decode(m.group(2) == null ? "" : m.group(2)));
        }
        return texts;
    }

    /** Drops markup, resolves XML entities, then aapt's quotes, escapes and whitespace folding. */
    private static String decode(String raw) {
        // CDATA is unwrapped before entities are resolved, so "&amp;" inside a CDATA section comes
        // out as "&" here, whereas an XML parser keeps CDATA text literal.
        String text = raw.replaceAll("(?s)<!\\[CDATA\\[(.*?)]]>", "$1").replaceAll("<[^>]*>", "");
        Matcher e = ENTITY.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (e.find()) {
            String name = e.group(1);
            // A numeric reference above U+FFFF is cast to a single char and keeps only its low 16
            // bits, whereas an XML parser yields the whole code point as a surrogate pair.
            String value = name.startsWith("#x") ? String.valueOf((char) Integer.parseInt(name.substring(2), 16))
                    : name.startsWith("#") ? String.valueOf((char) Integer.parseInt(name.substring(1)))
                    : name.equals("lt") ? "<" : name.equals("gt") ? ">" : name.equals("quot") ? "\""
                    : name.equals("apos") ? "'" : "&";
            e.appendReplacement(sb, Matcher.quoteReplacement(value));
        }
        e.appendTail(sb);
        text = sb.toString();

        StringBuilder out = new StringBuilder();
        boolean quoted = false;
        boolean pendingSpace = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (!quoted && Character.isWhitespace(c)) {
                pendingSpace = out.length() > 0;
                continue;
            }
            if (pendingSpace) {
                out.append(' ');
                pendingSpace = false;
            }
            if (c == '"') {
                quoted = !quoted;
            } else if (c == '\\' && i + 1 < text.length()) {
                char next = text.charAt(++i);
                if (next == 'n') {
                    out.append('\n');
                } else if (next == 't') {
                    out.append('\t');
                } else if (next == 'u' && i + 4 < text.length()) {
                    out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(next);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }
}
