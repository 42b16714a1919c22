package com.pelnevel.premium.plugin.youtube;

import com.pelnevel.premium.plugin.utils.HttpClientUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Deciphers signatures with the steps of the player script: the function that splits the
 * signature, calls members of one helper object (reverse, splice(0,n), swap a[0] with a[n%len])
 * and joins it again. An empty list means the script has no such function.
 */
public class DefaultSignatureDecipher implements SignatureDecipher {
    private static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_11_3) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/48.0.2564.116 Safari/537.36";
    private static final Pattern TRANSFORM_PATTERN = Pattern.compile(
            "=function\\(a\\)\\{a=a\\.split\\(\"\"\\);(.*?)return a\\.join\\(\"\"\\)\\}");
    private static final Pattern STEP_PATTERN = Pattern.compile("([\\w$]+)\\.([\\w$]+)\\(a,(\\d+)\\)");
    private static final Pattern MEMBER_PATTERN = Pattern.compile("([\\w$]+):function\\(a(?:,b)?\\)\\{([^}]*)\\}");

    @Override
    public List<DecipheredSignature> decipher(String playerJsUrl, List<String> signatures) throws ExecutionException {
        List<DecipheredSignature> list = new ArrayList<>();
        if (playerJsUrl == null) {
            return list;
        }
        String js;
        try {
            js = HttpClientUtils.fetchPage(playerJsUrl, USER_AGENT, null);
        } catch (IOException e) {
            throw new ExecutionException(e);
        }
        if (js == null) {
            return list;
        }
        Matcher transform = TRANSFORM_PATTERN.matcher(js);
        if (!transform.find()) {
            return list;
        }
        List<String[]> steps = new ArrayList<>();
        Matcher step = STEP_PATTERN.matcher(transform.group(1));
        while (step.find()) {
            steps.add(new String[]{step.group(1), step.group(2), step.group(3)});
        }
        if (steps.isEmpty()) {
            return list;
        }
        Matcher helper = Pattern.compile("var " + Pattern.quote(steps.get(0)[0]) + "=\\{(.*?)\\};", Pattern.DOTALL).matcher(js);
        if (!helper.find()) {
            return list;
        }
        Map<String, String> members = new HashMap<>();
        Matcher member = MEMBER_PATTERN.matcher(helper.group(1));
        while (member.find()) {
            members.put(member.group(1), member.group(2));
        }
        for (String signature : signatures) {
            List<Character> a = new ArrayList<>();
            for (char c : signature.toCharArray()) {
                a.add(c);
            }
            for (String[] s : steps) {
                String body = members.get(s[1]);
                if (body == null) {
                    throw new ExecutionException(new IllegalStateException("unknown step " + s[1] + " in " + playerJsUrl));
                }
                int b = Integer.parseInt(s[2]);
                if (body.contains("reverse")) {
                    Collections.reverse(a);
                } else if (body.contains("splice")) {
                    a.subList(0, Math.min(b, a.size())).clear();
                } else {
                    Collections.swap(a, 0, b % a.size());
                }
            }
            StringBuilder sb = new StringBuilder();
            for (char c : a) {
                sb.append(c);
            }
            list.add(new DecipheredSignature(signature, sb.toString()));
        }
        return list;
    }
}
