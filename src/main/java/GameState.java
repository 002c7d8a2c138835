/*
 * Keeps the player's progress and settings in memory and stores them in two MIDP record stores.
 * Each store holds a single record of DataOutputStream ints: "dataGame" holds score, flags, best
 * scores per club and mode, and item states; "dataOptions" holds volume, language and the
 * ask-language flag. Most mutators, such as addScore, award, selectClub and setItemState, change a
 * field and then call saveGame at once, so the stored record follows memory. A mode counts as
 * complete at a best of 66 or more, and a club when its modes 0 to 2 all are; checkRewards turns a
 * newly completed club into bonuses, achievements and flag bits. initTables must run before any
 * method that reads the value, cost or point-index tables.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

public final class GameState {
	/**
	 * Fixed at construction. itemStates and the game record both carry this many item entries, so
	 * loadGame expects a record written with the same count.
	 */
	private final int itemCount = Items.all().length;
    public boolean soundEnabled;
    public int volume;
    public int language;
    public int club;
    public int mode;
    private Layout app = null;
    public boolean askLanguage = true;
    /**
     * Per-item state. State 3 adds a bit in getLearnedMask and pays 0 points; state 2 pays a
     * quarter of the price.
     */
    private int[] itemStates = new int[itemCount];

    public int score;
    /**
     * Indexed [club][mode], both 0 to 3; updateBest keeps stored values within 0 to 100.
     */
    private int[][] bestScores = new int[4][4];
    public int progress;
    private int stage;
    /**
     * Bit i is set by unlockBonus(i) for i from 0 to 3; resetState starts it at 1, so bit 0 is
     * already set.
     */
    private int bonusFlags;
    private int rewardFlags;
    private int achievementFlags;
    /**
     * Written by setFlag, which does not save, so changes reach storage only at the next saveGame
     * call.
     */
    private int flagBits;
    /**
     * Bit i marks club i as selected at least once; set through markClub and cleared by
     * resetState.
     */
    private int clubMask;
    private int savedExtra;

    private RecordStore optionsStore = null;
    private RecordStore gameStore = null;
    private ByteArrayOutputStream byteOut;
    private DataOutputStream dataOut;
    private ByteArrayInputStream byteIn;
    private DataInputStream dataIn;

    public boolean askSound = true;

    public Vector savedStates = null;
    public Vector savedIndices = null;

    private final int[] comboNames = {
		118, 119, 120, 121,
		122, 123, 124, 125,
		126, 127, 128, 129,
		130, 131, 132, 133
	};
    
    /**
     * Full price per item index, read by getItemPoints.
     */
    private final int[] prices = {0, 0, 0, 0, 250, 300, 350, 400, 1000, 1500, 2000, 2500, 0, 0, 0, 0};

    /**
     * Filled by initTables: valueTable and costTable get 15 slots each, with -1 in the empty ones,
     * and pointIndexTable lists the four filled slots.
     */
    private int[] valueTable;
    private int[] costTable;
    private int[] pointIndexTable;

    /**
     * Its length of 4 bounds unlockBonus, so only bonus bits 0 to 3 can be set.
     */
    private final int[] rewardIds = {173, 174, 175, 176};
    private final int[] clubBoosts = {
    		180,
    		182,
    		183,
    		181
	};

    /**
     * Set in setMode to whether the current club was already complete, so canRewards passes only
     * for the session that completes the club.
     */
    private boolean rewardsBlocked;
    /**
     * Best of the current club and mode, taken in setMode; checkRewards compares against it so
     * achievement 3 fires only when 100 is newly reached.
     */
    private int lastBest;

    public int pendingClub;
    public int pendingMode;
    
    /**
     * initStorage runs first so both store fields are non-null, which hasGameRecord and
     * hasOptionsRecord need before they query a store. resetState then supplies defaults until
     * loadGame or loadOptions is called.
     */
    public GameState(Layout gameEngine) {
        rewardsBlocked = false;
        lastBest = 0;
        pendingClub = -1;
        pendingMode = -1;
        app = gameEngine;
        initStorage();
        resetState();
        app.gmgPanel.loadProperties();
    }

    public final void selectClub(int clubIndex) throws IllegalArgumentException {
        // Accepts -1 to 4. -1 means no club and is never marked, while the best-score methods
        // accept only 0 to 3.
        if (clubIndex >= 5 || clubIndex < -1) {
            throw new IllegalArgumentException("WRONG CLUB!");
        }

        club = clubIndex;
        markClub(club);
        saveGame();
    }

    public final void setMode(int modeIndex) throws IllegalArgumentException {
        if (modeIndex >= 4 || modeIndex < 0) {
            throw new IllegalArgumentException("WRONG GAME MODE!");
        }

        mode = modeIndex;

        // Mode 3 skips the snapshot. For other modes the club must already be 0 to 3, because
        // isCurrentComplete and isClubComplete throw IllegalArgumentException otherwise.
        if (modeIndex != 3) {
            lastBest = getBest(club, mode);
            isCurrentComplete();
            rewardsBlocked = isCurrentClubComplete();
        }
    }

    public final void setVolume(int volumeLevel) {
        // The stored volume is clamped, so 150 becomes 100.
        volume = Layout.clamp(volumeLevel, 0, 100);
        app.soundPlayer.setVolume(volumeLevel);
    }

    public final void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
        app.soundPlayer.setSoundEnabled(soundEnabled);
    }

    /**
     * Resets progress only. The options fields are left alone, and nothing is stored until a later
     * saveGame.
     */
    public final void resetState() {
        club = -1;
        mode = 1;
        score = 0;
        progress = 0;
        achievementFlags = 0;
        flagBits = 0;

        for (int i = 0; i < 4; ++i) {
            for (int j = 0; j < 4; ++j) {
                bestScores[i][j] = 0;
            }
        }

        for (int i = 0; i < itemStates.length; ++i) {
            // Every item starts in state 3, so getLearnedMask at first has a bit for each item.
            itemStates[i] = 3;
        }

        stage = 1;
        bonusFlags = 1;
        rewardFlags = 0;
        clubMask = 0;
    }

    private void markClub(int clubIndex) {
        if (clubIndex != -1 && !isClubMarked(clubIndex)) {
            // The save is skipped when the bit is already set.
            clubMask |= 1 << clubIndex;
            saveGame();
        }
    }

    private boolean isClubMarked(int clubIndex) {
        return (clubMask & 1 << clubIndex) != 0;
    }

    private void resetOptions() {
        soundEnabled = false;
        volume = 50;
        language = 0;
    }

    /**
     * Writes 10 header ints, then the 16 best scores row by row, then one int per item, in the
     * exact order loadGame reads them. A new field must be added to both methods at the same
     * position.
     */
    public final void saveGame() {
        byte[] result = null;

		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			dataOut.writeInt(score);
			dataOut.writeInt(progress);
			dataOut.writeInt(bonusFlags);
			dataOut.writeInt(stage);
			dataOut.writeInt(rewardFlags);
			dataOut.writeInt(achievementFlags);
			dataOut.writeInt(flagBits);
			dataOut.writeInt(clubMask);
			dataOut.writeInt(savedExtra);
			dataOut.writeInt(club);

			for (int i = 0; i < 4; ++i) {
				for (int j = 0; j < 4; ++j) {
					dataOut.writeInt(bestScores[i][j]);
				}
			}

			for (int i = 0; i < itemStates.length; ++i) {
				dataOut.writeInt(itemStates[i]);
			}

			result = byteOut.toByteArray();
			byteOut.close();
			gameStore = RecordStore.openRecordStore("dataGame", true);
			// The store must hold exactly one record. Any other count deletes and recreates the
			// store, so addRecord yields record ID 1, which setRecord and getRecord use.
			if (gameStore.getNumRecords() != 1) {
				gameStore.closeRecordStore();
				RecordStore.deleteRecordStore("dataGame");
				gameStore = RecordStore.openRecordStore("dataGame", true);
				gameStore.addRecord(result, 0, result.length);
			} else {
				gameStore.setRecord(1, result, 0, result.length);
			}

			gameStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public final void loadGame() {
		// Reads back in saveGame's order; with no record, the resetState defaults are used
		// instead.
		if (hasGameRecord()) {
			try {
				gameStore = RecordStore.openRecordStore("dataGame", false);
				byteIn = new ByteArrayInputStream(gameStore.getRecord(1));
				dataIn = new DataInputStream(byteIn);
				score = dataIn.readInt();
				progress = dataIn.readInt();
				bonusFlags = dataIn.readInt();
				stage = dataIn.readInt();
				rewardFlags = dataIn.readInt();
				achievementFlags = dataIn.readInt();
				flagBits = dataIn.readInt();
				clubMask = dataIn.readInt();
				savedExtra = dataIn.readInt();
				club = dataIn.readInt();

				for (int i = 0; i < 4; ++i) {
					for (int j = 0; j < 4; ++j) {
						bestScores[i][j] = dataIn.readInt();
					}
				}

				for (int i = 0; i < itemStates.length; ++i) {
					itemStates[i] = dataIn.readInt();
				}
				gameStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			resetState();
		}
    }

    public final void saveOptions() {
        byte[] buffer = null;

		try {
			byteOut = new ByteArrayOutputStream();
			dataOut = new DataOutputStream(byteOut);
			dataOut.writeInt(volume);
			dataOut.writeInt(language);
			// The sound-enabled flag is not part of this record.
			dataOut.writeBoolean(askLanguage);
			buffer = byteOut.toByteArray();
			byteOut.close();
			optionsStore = RecordStore.openRecordStore("dataOptions", true);
			if (optionsStore.getNumRecords() != 1) {
				optionsStore.closeRecordStore();
				RecordStore.deleteRecordStore("dataOptions");
				optionsStore = RecordStore.openRecordStore("dataOptions", true);
				optionsStore.addRecord(buffer, 0, buffer.length);
			} else {
				optionsStore.setRecord(1, buffer, 0, buffer.length);
			}

			optionsStore.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    public final void loadOptions() {
		if (hasOptionsRecord()) {
			try {
				optionsStore = RecordStore.openRecordStore("dataOptions", false);
				byteIn = new ByteArrayInputStream(optionsStore.getRecord(1));
				dataIn = new DataInputStream(byteIn);
				volume = dataIn.readInt();
				language = dataIn.readInt();
				askLanguage = dataIn.readBoolean();
				optionsStore.closeRecordStore();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			resetOptions();
		}

		// Pushes the settings to the sound player and app even when loading failed. soundEnabled
		// is never loaded, so it keeps its current value unless resetOptions ran.
		setSoundEnabled(soundEnabled);
		setVolume(volume);
		app.applyLanguage(language);
    }

    private void initStorage() {
        try {
            // Opening with create=true makes sure both stores exist, possibly empty; an empty
            // store later reads as having no record.
            optionsStore = RecordStore.openRecordStore("dataOptions", true);
            optionsStore.closeRecordStore();
            gameStore = RecordStore.openRecordStore("dataGame", true);
            gameStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    private boolean hasOptionsRecord() {
        boolean hasRecord = false;
		int numRecords = 0;

		try {
			if (optionsStore != null) {
				optionsStore = RecordStore.openRecordStore("dataOptions", true);
				numRecords = optionsStore.getNumRecords();
				optionsStore.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Any record count above zero counts as present; the count stays 0 when the store field is
		// null or opening fails.
		if (numRecords != 0) {
			hasRecord = true;
		}

        return hasRecord;
    }

    public final boolean hasGameRecord() {
        boolean hasRecord = false;
		int numRecords = 0;

		try {
			if (gameStore != null) {
				gameStore = RecordStore.openRecordStore("dataGame", true);
				numRecords = gameStore.getNumRecords();
				gameStore.closeRecordStore();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (numRecords != 0) {
			hasRecord = true;
		}

        return hasRecord;
    }

    private void setItemState(int index, int state) {
        // Every change is saved at once.
        itemStates[index] = state;
        saveGame();
    }

    public final int getItemState(int index) {
        return itemStates[index];
    }

    public final int getLearnedMask() {
        int mask = 0;

        // Example: itemStates {3, 0, 3} gives a mask of binary 101, which is 5.
        for (int i = 0; i < itemStates.length; ++i) {
            if (itemStates[i] == 3) {
                mask |= 1 << i;
            }
        }

        return mask;
    }

    public final void addScore(int points) {
        score += points;
        // Negative totals floor at 0, so a score of 50 plus -80 gives 0. Reaching 10000 calls
        // award(11), which acts only the first time.
        score = Math.max(0, score);
        saveGame();
        if (score >= 10000) {
            award(11);
        }

    }

    private boolean updateBest(int club, int mode, int score) throws IllegalArgumentException {
        if (club < 0 || club >= 4 || mode < 0 || mode >= 4) {
            throw new IllegalArgumentException();
        }

        // Example: a best of 60 and a score of 120 clamp to 100, which is stored and returns true;
        // an equal score returns false and saves nothing.
        score = Layout.clamp(score, 0, 100);
        if (score > bestScores[club][mode]) {
            bestScores[club][mode] = score;
            saveGame();
            return true;
        }

        return false;
    }

    public final boolean updateBestForCurrent(int score) throws IllegalArgumentException {
        return updateBest(club, mode, score);
    }

    public final int getBest(int club, int mode) throws IllegalArgumentException {
        if (club >= 0 && club < 4 && mode >= 0 && mode < 4) {
            return bestScores[club][mode];
        } else {
            throw new IllegalArgumentException();
        }
    }

    public final int getClubPercent() {
        return computeRate(club);
    }

    private int computeRate(int clubIndex) throws IllegalArgumentException {
        if (clubIndex >= 0 && clubIndex < 4) {
            int total = 0;

            // Sums the bests of modes 0 to 2 and leaves mode 3 out. With scores in 0 to 100 the
            // sum is at most 300, so shifting it left by 16 cannot overflow; the final right shift
            // drops the fractional part of FixedMath's result.
            for (int mode = 0; mode < 3; ++mode) {
                total += bestScores[clubIndex][mode];
            }

            // 16.16 fixed-point arithmetic
            int ratio = FixedMath.div(total << 16, 3 << 16);
            return ratio >> 16;
        } else {
            throw new IllegalArgumentException();
        }
    }

    private boolean isCurrentComplete() {
        return isComplete(club, mode);
    }

    /**
     * Uses the same 66 threshold as isComplete.
     */
    public static boolean isGold(int percent) {
        return percent >= 66;
    }

    private boolean isComplete(int i, int j) throws IllegalArgumentException {
        if (i < 0 || i >= 4 || j < 0 || j >= 4) {
			throw new IllegalArgumentException();
		}

        return bestScores[i][j] >= 66;
    }

    private boolean isClubComplete(int club) throws IllegalArgumentException {
        if (club < 0 || club >= 4) {
            throw new IllegalArgumentException();
        }

        boolean complete = true;

        // Only modes 0 to 2 count, the same modes computeRate uses.
        for (int mode = 0; mode < 3; ++mode) {
            if (!isComplete(club, mode)) {
                complete = false;
                break;
            }
        }

        return complete;
    }

    private boolean isCurrentClubComplete() {
        return isClubComplete(club);
    }

    public static int lastItemIndex() {
        return Items.all().length - 1;
    }

    public final boolean hasAchievement(int achievement) {
        return (achievementFlags & 1 << achievement) != 0;
    }

    /**
     * Returns a slot number into valueTable and costTable, not a value; valid indices are 0 to 3.
     */
    public final int getPointsFor(int itemIndex) {
        return pointIndexTable[itemIndex];
    }

    /**
     * Appends one value and one cost per slot, with -1 in empty slots, and records the position of
     * each filled slot. This yields 15 slots with values at 3, 7, 8 and 11, so pointIndexTable
     * becomes {3, 7, 8, 11} and countPoints returns 4.
     */
    public final void initTables() {
        Vector valueList = new Vector<>(15);
        Vector costList = new Vector<>(15);
        Vector pointIndexList = new Vector<>(15);

        int noValue = -1;
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.addElement(Integer.valueOf(139));
        costList.addElement(Integer.valueOf(154));
        pointIndexList.addElement(Integer.valueOf(3));
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.addElement(Integer.valueOf(143));
        costList.addElement(Integer.valueOf(158));
        pointIndexList.addElement(Integer.valueOf(7));
        valueList.addElement(Integer.valueOf(144));
        costList.addElement(Integer.valueOf(159));
        pointIndexList.addElement(Integer.valueOf(8));
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.addElement(Integer.valueOf(147));
        costList.addElement(Integer.valueOf(162));
        pointIndexList.addElement(Integer.valueOf(11));
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.addElement(Integer.valueOf(noValue));
        costList.addElement(Integer.valueOf(noValue));
        valueList.trimToSize();
        costList.trimToSize();
        pointIndexList.trimToSize();
        valueTable = new int[valueList.size()];
        costTable = new int[costList.size()];
        pointIndexTable = new int[pointIndexList.size()];

        int idx;
        for (idx = 0; idx < valueList.size(); ++idx) {
            valueTable[idx] = ((Integer) valueList.elementAt(idx)).intValue();
            costTable[idx] = ((Integer) costList.elementAt(idx)).intValue();
        }

        for (idx = 0; idx < pointIndexList.size(); ++idx) {
            pointIndexTable[idx] = ((Integer) pointIndexList.elementAt(idx)).intValue();
        }
    }

    public final int getClubBoost(int index) {
        // Indices outside 0 to 3 return -1 instead of throwing.
        return index >= 0 && index < clubBoosts.length ? clubBoosts[index] : -1;
    }

    private void unlockBonus(int index) {
        if (index >= 0 && index < rewardIds.length) {
            bonusFlags |= 1 << index;
            saveGame();
        }
    }

    public final int getComboName(int index) {
        return comboNames[index];
    }

    public final int getPriceIndex(int itemIndex) {
        // Example: getPriceIndex(1) reads slot pointIndexTable[1] = 7 and returns costTable[7] =
        // 158.
        return costTable[pointIndexTable[itemIndex]];
    }

    public final int getItemPoints(int itemIndex) {
        // Example: an item priced 1000 in state 2 returns 1000 >> 2 = 250, in state 3 returns 0,
        // and in any other state returns the full 1000.
        if (itemStates[itemIndex] == 2) {
            return prices[itemIndex] >> 2;
        } else
			return (itemStates[itemIndex] == 3) ? 0 : prices[itemIndex];
    }

    public final void checkRewards() {
        // Runs only for the session that completes the current club. It counts completed clubs,
        // unlocks the bonus whose bit is that count, sets the last item to state 3, and grants the
        // achievement tied to 1, 3 or 4 completed clubs. Example: completing the second club
        // unlocks bonus bit 2 and grants no achievement.
        if (club != 4 && canRewards()) {
            int completedClubs = 0;

            for (int clubIdx = 0; clubIdx < 4; ++clubIdx) {
                if (isClubComplete(clubIdx)) ++completedClubs;
            }

            if (completedClubs < rewardIds.length) {
                unlockBonus(completedClubs);
            }

            setItemState(lastItemIndex(), 3);
            if (completedClubs == 1) {
                award(5);
            } else if (completedClubs == 3) {
                award(10);
            } else if (completedClubs == 4) {
                award(6);
            }

            // Each club sets its own bit: club 0 sets 4, club 1 sets 1, club 2 sets 2 and club 3
            // sets 8.
            switch (club) {
                case 0:
                    setFlag(4);
                    break;
                case 1:
                    setFlag(1);
                    break;
                case 2:
                    setFlag(2);
                    break;
                case 3:
                    setFlag(8);
            }
        }

		if (club != 4) {
			int current = getBest(club, mode);
			// Runs on every call in mode 1. Achievement 3 fires when the current best is 100 and
			// the setMode snapshot was not; achievement 4 fires once all four clubs have 100 in
			// mode 1. getBest throws if club is -1.
			if (mode == 1) {
				if (current == 100 && current != lastBest) {
					award(3);
				}

				boolean allComplete = true;

				for (int cIdx = 0; cIdx < bestScores.length; ++cIdx) {
					if (bestScores[cIdx][1] < 100) {
						allComplete = false;
						break;
					}
				}

				if (allComplete) {
					award(4);
				}
			}
		}
    }

    public final boolean canRewards() {
        return isCurrentClubComplete() && !rewardsBlocked;
    }

    public final void setLists(Vector states, Vector indices) {
        // Keeps the given Vectors themselves, so later changes the caller makes to them show here.
        savedStates = states;
        savedIndices = indices;
    }

    public final boolean isAllowed(int itemIndex) {
        // Item 2 needs modes 0 and 1 of the current club at 66 or more, and club must be 0 to 3
        // here.
        if (itemIndex == 2) {
            return isComplete(club, 0) && isComplete(club, 1);
        } else {
            return true;
        }
}

    public final int getValueFor(int itemIndex) {
        return valueTable[pointIndexTable[itemIndex]];
    }

    public final boolean isRewardLocked(int flag) {
        // Returns true when none of flag's bits are set; flag may hold several bits.
        return (rewardFlags & flag) == 0;
    }

    public final void unlockReward(int flag) {
        rewardFlags |= flag;
        saveGame();
    }

    public final boolean award(int achievement) {
        // Grants at most once and returns false for an achievement already held. It shows
        // valueTable[achievement], so the achievement must be 0 to 14 and initTables must have
        // run. Holding 9, 10 and 14 grants 12; the nested call ends at once because bit 12 is
        // already set when it checks again.
        if (!hasAchievement(achievement)) {
            achievementFlags |= 1 << achievement;
            saveGame();
            app.showAward(valueTable[achievement]);
            if (hasAchievement(9) && hasAchievement(10) && hasAchievement(14)) {
                award(12);
            }

            return true;
        } else {
            return false;
        }
    }

    private boolean hasFlag(int flag) {
        return (flagBits & flag) != 0;
    }

    private void setFlag(int flag) {
        if (!hasFlag(flag)) {
            flagBits |= flag;
        }

    }

    public final int countPoints() {
        return pointIndexTable.length;
    }

	public static int categoryOf(int itemIndex) {
		// Ids not listed fall to category 0, the same as the first group.
		int category = 0;
		switch (itemIndex) {
			case 136:
			case 137:
			case 138:
			case 145:
				category = 0;
				break;
			case 139:
			case 140:
			case 142:
				category = 1;
				break;
			case 141:
			case 143:
			case 144:
				category = 2;
				break;
			case 146:
			case 147:
			case 148:
				category = 3;
				break;
			case 149:
			case 150:
				category = 4;
		}

		return category;
	}
}
