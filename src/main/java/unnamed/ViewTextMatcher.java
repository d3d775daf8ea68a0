package unnamed;

import android.content.res.Resources;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Извлечение строк из View для сопоставления с ключевыми словами.
 * Включает текст, content description, tag, resource id.
 */
final class ViewTextMatcher {

    /**
     * Получить все доступные метки View: текст, content description, tag, resource id.
     */
    static List<String> collectLabels(View view) {
        List<String> labels = new ArrayList<>();
        // Text is always the first label. Each label below is added only when present.
        labels.add(ViewText.getText(view));

        // Тег
        Object tag = view.getTag();
        if (tag != null) {
            labels.add(tag.toString());
        }

        // Content description
        CharSequence contentDesc = view.getContentDescription();
        if (contentDesc != null) {
            labels.add(contentDesc.toString());
        }

        // Resource id (только короткое имя)
        try {
            if (view.getId() != View.NO_ID) {
                String resName = view.getResources().getResourceName(view.getId());
                // Оставить только имя ресурса после '/'
                String[] parts = resName.split("/");
                if (parts.length == 2) {
                    labels.add(parts[1]);
                }
            }
        } catch (Resources.NotFoundException e) {
            // Игнорируем, если ресурс не найден
        }

        // Фильтруем пустые и слишком длинные строки, нормализуем lowercase
        List<String> result = new ArrayList<>();
        for (String label : labels) {
            // Labels of 1 to 100 characters are kept. Lowercasing here means keywords must be
            // lowercase to match.
            if (!label.isEmpty() && label.length() <= 100) {
                result.add(label.toLowerCase());
            }
        }
        return result;
    }

    /**
     * Рекурсивно собрать текст всех TextView в дереве View, пропуская EditText.
     */
    static List<String> collectTexts(View view) {
        List<String> texts = new ArrayList<>();
        // EditText extends TextView, so this check must come first, or its text would be
        // collected.
        if (view instanceof EditText) {
            return texts;
        }
        if (view instanceof TextView) {
            String t = ((TextView) view).getText().toString();
            // The limit here is under 100 characters, while collectLabels also keeps labels of
            // exactly 100.
            if (!t.isEmpty() && t.length() < 100) {
                texts.add(t.toLowerCase());
            }
            // TextView — листовой уровень для сбора текста
            return texts;
        }
        for (View child : ViewText.getChildren(view)) {
            texts.addAll(collectTexts(child));
        }
        return texts;
    }

    /**
     * Проверить, есть ли хотя бы одна метка, содержащая любое ключевое слово.
     */
    static boolean matchesAny(List<String> labels, List<String> keywords) {
        // Empty labels or empty keywords give false.
        for (String label : labels) {
            if (containsAny(label, keywords)) {
                return true;
            }
        }
        return false;
    }

    static boolean containsAny(String text, List<String> keywords) {
        for (String kw : keywords) {
            // This is a case-sensitive substring test.
            if (text.contains(kw)) {
                return true;
            }
        }
        return false;
    }

    static boolean matchesPattern(String text, String regex) {
        // The whole text must match the regex, not just a part of it.
        return text.matches(regex);
    }
}
