/*
 * Data holder for one card: sound file names, labels and example texts in cs and en forms, each
 * with base, past and participle variants, plus a picture. Lookups pick a field by language flag
 * and a level: 1 is base, 2 is past, and any other value is participle.
 */
package gv.s2s1;

public class Card {
    int     id;
    String  sound_en;
    String  sound_en_participle;
    String  sound_en_past;
    String  sound_cs;
    String  sound_cs_participle;
    String  sound_cs_past;
    String  ex_sound_en;
    String  ex_sound_en_participle;
    String  ex_sound_en_past;
    String  example_en;
    String  example_en_participle;
    String  example_en_past;
    String  picture;
    String  name_en;
    String  name_en_participle;
    String  name_en_past;
    String  name_cs;
    String  name_cs_participle;
    String  name_cs_past;

    public Card() {
        // Most label and example strings start empty, while the sound fields and picture start
        // null.
        name_en = name_cs = name_cs_participle =
                name_en_past = name_cs_past = "";
        example_en_participle = example_en_past =
                example_en = "";
    }

    String getSound(boolean cs, boolean past) {
        // The boolean form maps past to level 2 and otherwise to 1, so it never reaches the
        // participle.
        return getSound(cs, past?2:1);
    }
    String getSound(boolean cs, int level) {
        if (cs) {
            if (level == 1) {
                return sound_cs;
            }
            return level == 2 ? sound_cs_past : sound_cs_participle;
        }
        if (level == 1) {
            return sound_en;
        }
        return level == 2 ? sound_en_past : sound_en_participle;
    }

    String getLabel(boolean cs, boolean past) {
        return getLabel(cs, past?2:1);
    }
    String getLabel(boolean cs, int level) {
        if (cs) {
            if (level == 1) {
                return name_cs;
            }
            return level == 2 ? name_cs_past : name_cs_participle;
        }
        if (level == 1) {
            return name_en;
        }
        return level == 2 ? name_en_past : name_en_participle;
    }
}
