/*
 * Maps seven presentation axes between position, ID, display name and prompt text, kept as three
 * parallel arrays indexed alike.
 */
package com.torritra.app;

/**
 * 七种呈现轴：ID、显示名与对应的提示文。
 * 未知 ID 一律回落到第 0 轴「原貌」。
 */
final class ManifestationLens {
    /**
     * The three arrays must stay the same length and order, because index i in each one describes
     * the same axis.
     */
    static final String[] IDS = {"original", "poetic", "dream", "playful", "abstract", "minimal", "retro"};
    static final String[] NAMES = {"原貌", "诗意", "梦境", "幽默", "抽象", "极简", "复古"};
    static final String[] PROMPTS = {
            "Preserve the original meaning with a grounded, sincere expression. Do not add an unrelated story.",
            "Use lyrical imagery and gentle metaphors to express the idea's emotional undertone, with restraint.",
            "Express the core idea through dreamlike associations, fluid space and surprising juxtapositions.",
            "Use playful wit and a gentle, surprising reinterpretation; do not mock the person or invent factual claims.",
            "Express the underlying relationships and emotions through abstract shapes, rhythm and symbolic structure.",
            "Reduce the idea to its essentials; use few elements, restraint and generous breathing room.",
            "Give the idea a nostalgic expression with a coherent vintage atmosphere, without changing its central meaning."
    };

    /**
     * Clamps an out-of-range index instead of throwing: -3 gives original and 9 gives retro.
     */
    static String id(int index) {
        return IDS[Math.max(0, Math.min(index, IDS.length - 1))];
    }

    /**
     * Linear search by exact, case-sensitive match. A null id matches nothing and returns the
     * first prompt without throwing; name() works the same way.
     */
    static String prompt(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return PROMPTS[i];
        return PROMPTS[0];
    }

    static String name(String id) {
        for (int i = 0; i < IDS.length; i++) if (IDS[i].equals(id)) return NAMES[i];
        return NAMES[0];
    }
}
