/*
 * Holds the one shared course definition that the activities read. loadFromXml parses an XML
 * stream into an ordered list of lessons, each holding cards, and fills a second index of the same
 * lessons keyed by lesson id. The app element supplies the game id, pronunciation and statistics
 * settings, and defaults for enabled games and irregular verbs that each lsn element may override.
 * Each reload clears both collections first and reports percent progress to the calling task.
 * Afterwards the getters answer by list position or by id, and the mode depends on how many cards
 * carry an English name.
 */
package gv.s2s1;

import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GameDefinition {
	private int id;
	String name;
	String description;
	private ArrayList<Lesson> mLessons;
	private SparseArray<Lesson> mLessonsById;
	/**
	 * Created eagerly and never replaced, so every caller shares one object whose contents change
	 * only when loadFromXml runs again.
	 */
	private static GameDefinition mInstance = new GameDefinition();
	private GameMode mode;
	private static final int TYPICAL_LESSON_COUNT = 20;
	/**
	 * A lesson is locked once FREE_LESSONS + 1 lessons were already added, so the first seven
	 * lessons stay open.
	 */
	private static final int FREE_LESSONS = 6;
	public static final int PRONUNCATION_MODE_1 = 1;
	public static final int PRONUNCATION_MODE_2 = 2;
	public static final int PRONUNCATION_MODE_3 = 3;
	/**
	 * GameSelectionActivity hides the pronunciation button for every lesson when this is 0.
	 */
	int pronunciationMode = 0;
	boolean pronunciationShowText = true;
	boolean statisticsEnabled = true;

	private GameDefinition()
	{
		mLessons = new ArrayList<Lesson>(TYPICAL_LESSON_COUNT);
		mLessonsById = new SparseArray<Lesson>(TYPICAL_LESSON_COUNT);
	}

	public static GameDefinition getInstance()
	{
		return mInstance;
	}

	enum GameMode
	{
		IDENTIFY, TRANSLATE;
	}

	public void loadFromXml(InputStream xml, MainMenuActivity.LoadGameDefinitionTask task) throws ParserConfigurationException, SAXException, IOException {
		int num_cards = 0;
		int num_english = 0;
		mLessons.clear();
		mLessonsById.clear();
		DocumentBuilder documentBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		Document dom = documentBuilder.parse(xml);
		// Counts every lsn element in the document at any depth, and is the divisor for the
		// progress percentage.
		int nr_lessons = dom.getElementsByTagName("lsn").getLength();
		int lessons_loaded = 0;
		Element app=(Element) dom.getElementsByTagName("app").item(0);
		this.id = Integer.parseInt(app.getAttribute("id"));
		int default_games_enabled = Lesson.DEFAULT_GAMES;
		try {
			// DOM getAttribute yields an empty string for a missing attribute, which makes valueOf
			// throw NumberFormatException; that is how the catch keeps the default.
			default_games_enabled = Integer.valueOf(app.getAttribute("games_enabled"));
		}catch(Exception e) {
			//no "games_enabled" attribute specified, just keep the default
		}
		boolean default_irregular_verbs = "1".equals(app.getAttribute("irregular_verbs"));
		// Unlike games_enabled, a missing or non-numeric pronunciation attribute is not caught, so
		// the NumberFormatException leaves loadFromXml.
		pronunciationMode = Integer.valueOf(app.getAttribute("pronunciation"));
		// Any value other than the string 0, including an absent attribute, turns the setting on.
		pronunciationShowText = !"0".equals(app.getAttribute("pronunciationtext"));
		statisticsEnabled = !"0".equals(app.getAttribute("statistics_enabled"));
		mode = GameMode.TRANSLATE;
		NodeList nodes = app.getChildNodes();
		// Only direct children of app are examined; elements other than nm, dsc and lsn are
		// skipped.
		for(int i=0;i<nodes.getLength();i++) {
			Node n = nodes.item(i);
			if(n instanceof Element) {
				Element e = (Element)n;
				if("nm".equals(e.getTagName())) {
					this.name = e.getTextContent();
				} else if("dsc".equals(e.getTagName())) {
					this.description = e.getTextContent();
				} else if("lsn".equals(e.getTagName())){
					Lesson lesson = new Lesson();
					lesson.id=Integer.parseInt(e.getAttribute("id"));
					lesson.games_enabled=default_games_enabled;
					try{
						lesson.games_enabled = Integer.valueOf(e.getAttribute("games_enabled"));
					}catch(Exception ex){
						//no "games_enabled" attribute specified, just keep the default
					}

					lesson.irregular_verbs = default_irregular_verbs;
					// An absent attribute reads as an empty string, so the lesson keeps the
					// app-wide default; any present value other than 1 means false.
					if (!"".equals(e.getAttribute("irregular_verbs"))) {
						lesson.irregular_verbs = "1".equals(e.getAttribute("irregular_verbs"));
					}
					NodeList lesson_nodes = e.getChildNodes();
					for(int j=0;j<lesson_nodes.getLength();j++) {
						Node n1 = lesson_nodes.item(j);
						if(n1 instanceof Element) {
							Element e1 = (Element)n1;
							if("nm".equals(e1.getTagName())) {
								lesson.name = e1.getTextContent();
							} else if("dsc".equals(e1.getTagName())) {
								lesson.description = e1.getTextContent();
							} else if("pic".equals(e1.getTagName())) {
								// Only one leading slash is removed, so /img/a.png becomes
								// img/a.png.
								lesson.picture = e1.getTextContent().replaceAll("^/", "");
							} else if("snd".equals(e1.getTagName())) {
								lesson.sound = e1.getTextContent().replaceAll("^/", "");
							} else if("eve".equals(e1.getTagName())) {
								Card card = new Card();
								card.id=Integer.parseInt(e1.getAttribute("id"));
								NodeList card_nodes = e1.getChildNodes();
								for(int k=0;k<card_nodes.getLength();k++) {
									Node n2 = card_nodes.item(k);
									if(n2 instanceof Element) {
										Element e2 = (Element)n2;
										if("pic1".equals(e2.getTagName())) {
											card.picture = e2.getTextContent().replaceAll("^/", "");
										} else if("nm".equals(e2.getTagName())) {
											card.name_cs = e2.getTextContent();
										} else if("dsc2".equals(e2.getTagName())) {
											card.name_en = e2.getTextContent();
											// Counts dsc2 elements rather than cards, so a card
											// with two dsc2 children adds two.
											num_english++;
										} else if("snd2".equals(e2.getTagName())) {
											card.sound_en = e2.getTextContent().replaceAll("^/", "");
										} else if("snd1".equals(e2.getTagName())) {
											card.sound_cs = e2.getTextContent().replaceAll("^/", "");
										} else if("snd0".equals(e2.getTagName())) {
											card.sound_cs_past = e2.getTextContent().replaceAll("^/", "");
										} else if("snd3".equals(e2.getTagName())) {
											card.sound_en_past = e2.getTextContent().replaceAll("^/", "");
										} else if("snd4".equals(e2.getTagName())) {
											card.sound_en_participle = e2.getTextContent().replaceAll("^/", "");
										} else if("dsc0".equals(e2.getTagName())) {
											card.name_cs_past = e2.getTextContent();
										} else if("dsc3".equals(e2.getTagName())) {
											card.name_en_past = e2.getTextContent();
										} else if("dsc4".equals(e2.getTagName())) {
											card.name_en_participle = e2.getTextContent();
										} else if("example2".equals(e2.getTagName())) {
											card.example_en = e2.getTextContent();
										} else if("example3".equals(e2.getTagName())) {
											card.example_en_past = e2.getTextContent();
										} else if("example4".equals(e2.getTagName())) {
											card.example_en_participle = e2.getTextContent();
										} else if("ex_sound2".equals(e2.getTagName())) {
											card.ex_sound_en = e2.getTextContent();
										} else if("ex_sound3".equals(e2.getTagName())) {
											card.ex_sound_en_past = e2.getTextContent();
										} else if("ex_sound4".equals(e2.getTagName())) {
											card.ex_sound_en_participle = e2.getTextContent();
										}
									}
								}
								lesson.addCard(card);
								num_cards++;
							}
						}
					}

					// lessons_loaded counts earlier lessons: the seventh lesson sees 6 >= 7,
					// false, and stays open; the eighth sees 7 >= 7 and is locked.
					lesson.locked = lessons_loaded >= FREE_LESSONS + 1;
					addLesson(lesson);
					lessons_loaded++;
					// Integer division gives percent done; with 3 lessons the task receives 33, 66
					// and 100.
					task.moveProgress(lessons_loaded * 100 / nr_lessons);
				}
			}
		}
		// cards without an English name switch the game to identify mode
		if(num_english<num_cards){
			// Example: 10 cards with 9 dsc2 elements give 9 < 10, so identify mode is chosen.
			mode = GameMode.IDENTIFY;
		}
	}

	/**
	 * A repeated id stays twice in the list, but the id index keeps only the later lesson.
	 */
	private void addLesson(Lesson lesson) {
		mLessons.add(lesson);
		mLessonsById.put(lesson.id, lesson);
	}
	
	int getLessonCount()
	{
		return mLessons.size();
	}
	
	Lesson getLesson(int idx)
	{
		return mLessons.get(idx);
	}
	
	/**
	 * Returns the live list, so changes by callers alter the definition itself.
	 */
	public ArrayList<Lesson> getLessons() {
		return mLessons;
	}

	/**
	 * Scans forward from idx + 1 for the first unlocked lesson; for pexeso it also needs at least
	 * 10 cards, the same minimum GameSelectionActivity uses to show the pexeso buttons. Example:
	 * idx 2 with lesson 3 locked and lesson 4 unlocked returns 4; -1 means none follows.
	 */
	public int getNextUnlockedLessonIdx(int idx, boolean suitable_for_pexeso) {
		for( int i=idx+1; i<getLessonCount(); i++ )
		{
			Lesson lesson = getLesson(i);
			if( !lesson.locked )
			{
			    if(suitable_for_pexeso) {
			        if(lesson.getCardCount()>=10) {
                        return i;
                    }
				}else {
			        return i;
                }
			}
		}
		return -1;
	}

	public boolean isIdentifyMode() {
		return mode==GameMode.IDENTIFY;
	}

	public int getGameId() {
		return id;
	}

	/**
	 * Ids come out in list order, which is the order of the lsn elements in the XML.
	 */
	public int[] getAvailableLessonIds() {
		int[] ret = new int[mLessons.size()];
		int i=0;
		for(Lesson l : mLessons) {
			ret[i++] = l.id;
		}
		return ret;
	}

	/**
	 * SparseArray.get returns null when no lesson has this id.
	 */
	Lesson getLessonById(int lesson_id) {
		return mLessonsById.get(lesson_id);
	}

}
