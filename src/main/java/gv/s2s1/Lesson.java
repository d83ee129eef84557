package gv.s2s1;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Lesson {
	String name;
	String picture;
	String description;
	String sound;
	int id;
	int score;
	int games_enabled;
	boolean irregular_verbs = false;
	boolean locked;
	/**
	 * Bit mask of games: 65495 = 65535 - 40, so every bit is set except GAME_IDENTIFY2 (8) and
	 * GAME_PEXESO2 (32).
	 */
	public static final int DEFAULT_GAMES = 65495;
	public static final int GAME_LISTING = 1;
	public static final int GAME_PRONUNCIATION = 2;
	public static final int GAME_IDENTIFY = 4;
	public static final int GAME_IDENTIFY2 = 8;
	public static final int GAME_PEXESO = 16;
	public static final int GAME_PEXESO2 = 32;
	private static final int TYPICAL_CARD_COUNT = 20;

	//Map<card name, and past-tense name of a verb => list index>
	private HashMap<String, Integer> mCardIdxsByNames;
	private ArrayList<Card> mCards;

	public Lesson()
	{
		mCardIdxsByNames = new HashMap<String, Integer>(TYPICAL_CARD_COUNT);
		mCards = new ArrayList<Card>(TYPICAL_CARD_COUNT);
	}

	public void addCard(Card card)
	{
		mCards.add(card);
		String main_text = card.name_en;
		if(main_text==null || main_text.equals("")) {
			main_text = card.name_cs;
		}
		// The key is name_en, or name_cs when name_en is empty, and also name_en_past, under which
		// a past-tense answer is stored. A later card with the same key replaces the earlier index.
		mCardIdxsByNames.put(main_text, mCards.size() - 1);
		if(!card.name_en_past.equals(""))
			mCardIdxsByNames.put(card.name_en_past, mCards.size() - 1);
	}

	/**
	 * 
	 * @return Card at the given index
	 */
	public Card getCard(int idx)
	{
		return mCards.get(idx);
	}
	
	public int getCardCount()
	{
		return mCards.size();
	}

	/**
	 * Get a given number of certain cards randomly.
	 * @param count
	 * @param mandatoryCardIdx: the card index which will be certainly included in the result
	 * @return Card indices
	 */
	public List<Integer> getRandomCards(int count, int mandatoryCardIdx)
	{
		// The other count - 1 entries cycle through the shuffled remaining cards, so they repeat
		// when count - 1 exceeds cardCnt - 1. With 5 cards and count 6, the 5th pick repeats the
		// 1st. A lesson of a single card has no other card to add.
		int cardCnt = this.getCardCount();
		ArrayList<Integer> allCards = new ArrayList<Integer>(cardCnt - 1);
		for( int i = 0; i < cardCnt; i++ )
		{
			if( i != mandatoryCardIdx )
			{
				allCards.add(i);
			}
		}
		
		Collections.shuffle(allCards);
		ArrayList<Integer> ret = new ArrayList<Integer>(count);
		for( int i = 0; i < count - 1 && cardCnt > 1; i++ )
		{
			ret.add(allCards.get(i % (cardCnt - 1)));
		}
		
		ret.add(mandatoryCardIdx);
		Collections.shuffle(ret);
		
		return ret;
	}

	public int getCardIdxByName(String name)
	{
		// Unknown names throw instead of returning a sentinel.
		Integer ret = mCardIdxsByNames.get(name);
		if( ret == null )
		{
			//this must not happen
			throw new RuntimeException();
		}
		
		return ret;
	}

	public boolean isGameEnabled(int game){
		// True when any bit of game is set in games_enabled.
		return (games_enabled&game)>0;
	}
}
