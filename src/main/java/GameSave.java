/*
 * Saves and restores the game's state, held in static GameData fields, as MIDP record stores that
 * each hold a single record, and loads UTF-8 text resources for display. Each save or load method
 * packs or unpacks a fixed little-endian byte layout through the write and read helpers, then
 * hands the array to writeRecord or takes it from readRecord. Store names end in the slot number,
 * so game data for slot 2 lives in "game_data_12". The read helpers OR bytes into the value passed
 * in, which is why each load zeroes its targets first. Text goes through readTextResource, then
 * decodeUtf8, which fills charOffsets and charCount, and then optionally wrapText, which rebuilds
 * the bytes field from them; bytes, byteCount, charOffsets and charCount are state shared by these
 * calls.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

/**
 * Constructing one seeds the random generator with the current time and loads the options at once.
 */
public class GameSave {
  /**
   * Supplies moveDirX, the facing saved with the player, and the loader used for localized text.
   */
  GameScreen game;
  /**
   * Timestamp of the last resetTimer; addElapsedTime measures from it.
   */
  private long startTime;
  /**
   * Length of the most recent interval added to GameData.playTime.
   */
  private long elapsedTime;
  Random random;
  
  
  /**
   * Start byte index in the source of each character produced by the last decodeUtf8 call;
   * wrapText walks the text through it.
   */
  public int[] charOffsets;
  /**
   * Number of valid bytes in bytes: readTextResource sets it to the file length, and wrapText sets
   * it to the rebuilt length.
   */
  public int byteCount;
  /**
   * Raw UTF-8 of the last text loaded with a non-zero keepBytes, byte-order mark removed; wrapText
   * replaces it with its output.
   */
  byte bytes[];
  /**
   * Characters produced by the last decodeUtf8 call, equal to charOffsets.length.
   */
  public int charCount;
  /**
   * Columns per line in wrapText: the heading word is padded to this width, and a page holds twice
   * this many body characters.
   */
  public int lineLength = 17;
  
  
  
  public GameSave(GameScreen game)
  {
    random = new Random(GameCanvas.currentTime());
    byteCount = 0;
    charCount = 0;
    lineLength = 17;
	this.game = game;
	// Options are loaded as soon as the object exists, so the GameData option fields are set, or
	// defaulted and saved, before any caller reads them.
	loadOptions();
  }
 
  public int nextRandom(int i)
  {
    // Takes the top 16 bits of a random int (0-65535) and divides them by 65535 / i. For i = 4 the
    // divisor is 16383: 0-16382 give 0 and 65532-65535 give 4. i must lie between 1 and 65535, or
    // the divisor is zero.
    return 
      (random.nextInt() >>> 16 & 65535)
        / (65535 / i);
  }
  
  
  /**
   * Each clear overload zeroes every element in place, keeping the same array objects, and then
   * asks for a garbage collection. The short loop index limits each dimension to 32767 entries.
   */
  public void clear(byte[][] buffer){
    for (short i = 0; i < buffer.length; i++)
      for (short j = 0; j < buffer[i].length; j++)
        buffer[i][j] = 0;
    System.gc();
  }
  public void clear(byte[] buffer) {
    for (short i = 0; i < buffer.length; i++)
      buffer[i] = 0;
    System.gc();
  }
  public void clear(short[][] s)
  {
    for (short i = 0; i < s.length; i++)
      for (short j = 0; j < s[i].length; j++)
        s[i][j] = 0;
    System.gc();
  }
  public void clear(short[] s)
  {
    for (short i = 0; i < s.length; i++)
      s[i] = 0;
    System.gc();
  }
  
  public void clear(int[][] i)
  {
    for (short j = 0; j < i.length; j++)
      for (short k = 0; k < i[j].length; k++)
        i[j][k] = 0;
    System.gc();
  }
  public void clear(int[] i)
  {
    for (short j = 0; j < i.length; j++)
      i[j] = 0;
    System.gc(); }
  
  public void resetTimer(){
    startTime = GameCanvas.currentTime();
  }
  
  public void addElapsedTime() {
    // Example: startTime 1000 and a current time of 4000 add 3000 to playTime. The reset below
    // makes the next call count only from now.
    elapsedTime = GameCanvas.currentTime() - startTime;
    GameData.playTime += elapsedTime;
    resetTimer();
  }
  
  /**
   * Gives null when the store is missing or empty, or when the read fails.
   */
  public byte[] loadRecord(String recordName)
  {
    return readRecord(recordName);
  }
  
  //게임 불러오기
  public void loadGameData(short s)
  {
    byte[] temp = null;
    // Returns before touching GameData when GameCanvas.verifyKeyFive() is true.
    if (GameCanvas.verifyKeyFive()) return;
    // With s = 2 the store is "game_data_12"; this suffix is what tells the slots apart.
    temp = loadRecord("game_data_1" + s);  
    // A missing record, or a zero at byte 8 (the first partyJoined entry), leaves the current
    // GameData untouched. Otherwise the record must be at least 115 bytes long, since offsets up
    // to 114 are read unchecked.
    if ((temp == null) || (temp[8] == 0))
      return;
    // These resets matter: readShort, readInt and readLong OR the stored bytes into the value
    // passed in, so a leftover non-zero value would mix its bits into the loaded one.
    GameData.playTime = 0L;
    clear(GameData.partyJoined);
    clear(GameData.level);
    clear(GameData.hp);
    clear(GameData.maxHp);
    clear(GameData.mp);
    clear(GameData.maxMp);
    clear(GameData.attack);
    clear(GameData.defense);
    clear(GameData.partyExp);
    GameData.gold = 0;
    clear(GameData.partyState);
    clear(GameData.partyEquip);
    
    GameData.storyStage = 0;
    // Layout, low byte first: playTime long at 0-7, partyJoined at 8-10, then three shorts each
    // for level, hp, maxHp, mp, maxMp and attack across 11-46. After these come partyExp ints at
    // 47-58, gold at 59-62 and defense shorts at 63-68. It must match saveGameData byte for byte.
    GameData.playTime = readLong(GameData.playTime, temp, 0);  
    GameData.partyJoined[0] = temp[8];
    GameData.partyJoined[1] = temp[9];
    GameData.partyJoined[2] = temp[10];
    
    GameData.level[0] = readShort(GameData.level[0], temp, 11);
    GameData.level[1] = readShort(GameData.level[1], temp, 13);
    GameData.level[2] = readShort(GameData.level[2], temp, 15);
    GameData.hp[0] = readShort(GameData.hp[0], temp, 17);
    GameData.hp[1] = readShort(GameData.hp[1], temp, 19);
    GameData.hp[2] = readShort(GameData.hp[2], temp, 21);
    GameData.maxHp[0] = readShort(GameData.maxHp[0], temp, 23);
    GameData.maxHp[1] = readShort(GameData.maxHp[1], temp, 25);
    GameData.maxHp[2] = readShort(GameData.maxHp[2], temp, 27);
    GameData.mp[0] = readShort(GameData.mp[0], temp, 29);
    GameData.mp[1] = readShort(GameData.mp[1], temp, 31);
    GameData.mp[2] = readShort(GameData.mp[2], temp, 33);
    GameData.maxMp[0] = readShort(GameData.maxMp[0], temp, 35);
    GameData.maxMp[1] = readShort(GameData.maxMp[1], temp, 37);
    GameData.maxMp[2] = readShort(GameData.maxMp[2], temp, 39);
    GameData.attack[0] = readShort(GameData.attack[0], temp, 41);
    GameData.attack[1] = readShort(GameData.attack[1], temp, 43);
    GameData.attack[2] = readShort(GameData.attack[2], temp, 45);
    GameData.partyExp[0] = readInt(GameData.partyExp[0], temp, 47);
    GameData.partyExp[1] = readInt(GameData.partyExp[1], temp, 51);
    GameData.partyExp[2] = readInt(GameData.partyExp[2], temp, 55);
    GameData.gold = readInt(GameData.gold, temp, 59);
    GameData.defense[0] = readShort(GameData.defense[0], temp, 63);
    GameData.defense[1] = readShort(GameData.defense[1], temp, 65);
    GameData.defense[2] = readShort(GameData.defense[2], temp, 67);
    // Bytes 73-104 are skipped; the remaining fields are single bytes, read as signed values.
    GameData.scenarioId = temp[69];
    GameData.scenarioStep = temp[70];
    GameData.mapKind = temp[71];
    GameData.mapVariant = temp[72];
    GameData.partyState[0] = temp[105];
    GameData.partyState[1] = temp[106];
    GameData.partyState[2] = temp[107];
    GameData.partyEquip[0][0] = temp[108];
    GameData.partyEquip[0][1] = temp[109];
    GameData.partyEquip[1][0] = temp[110];
    GameData.partyEquip[1][1] = temp[111];
    GameData.partyEquip[2][0] = temp[112];
    GameData.partyEquip[2][1] = temp[113];
    GameData.storyStage = temp[114];
  }

  public void loadPlayerInfo(short s)
  {
    // Applies only when a record exists and partyJoined[0] is non-zero, so loadGameData for the
    // same slot must run first; otherwise nothing changes.
    byte[] tmpByte = loadRecord("game_data_2" + s);
    if ((tmpByte != null) && (GameData.partyJoined[0] != 0)) {
      // Zeroed before reading because the read helpers OR bytes into the current value.
      GameData.playerX = 0;GameData.playerY = 0;GameData.viewTileX = 0;GameData.viewTileY = 0;
      GameData.scrollX = 0;GameData.scrollY = 0;GameData.mapId = 0;GameData.facing = 0;
      clear(GameData.flags);
      clear(GameData.partyMembers);
      GameData.eventFlags = 0;
      // The three coordinate pairs are shorts at 0-11, mapId and facing are bytes 12 and 13,
      // eventFlags is an int at 14-17, and partySize is byte 18.
      GameData.playerX = readShort(GameData.playerX, tmpByte, 0);
      GameData.playerY = readShort(GameData.playerY, tmpByte, 2);
      System.out.println("PlayerInfo.MY_point_X = " + GameData.playerX);
      System.out.println("PlayerInfo.MY_point_Y = " + GameData.playerY);
      GameData.viewTileX = readShort(GameData.viewTileX, tmpByte, 4);
      GameData.viewTileY = readShort(GameData.viewTileY, tmpByte, 6);
      System.out.println("PlayerInfo.MS_point_X = " + GameData.viewTileX);
      System.out.println("PlayerInfo.MS_point_Y = " + GameData.viewTileY);
      
      GameData.scrollX = readShort(GameData.scrollX, tmpByte, 8);
      GameData.scrollY = readShort(GameData.scrollY, tmpByte, 10);
      System.out.println("PlayerInfo.ME_point_X = " + GameData.scrollX);
      System.out.println("PlayerInfo.ME_point_Y = " + GameData.scrollY);
      
      GameData.mapId = tmpByte[12];
      GameData.facing = tmpByte[13];
      // GameScreen keeps its own copy of the facing in moveDirX; savePlayerInfo copies it back
      // before writing.
      this.game.moveDirX = GameData.facing;
      GameData.eventFlags = readInt(GameData.eventFlags, tmpByte, 14);
      GameData.partySize = tmpByte[18];
      
      // The fixed offsets 19, 22 and 31 leave room for at most 3 partyMembers and 9 questFlags
      // before one block runs into the next. flags can take up to 64 bytes in the 95-byte record
      // that savePlayerInfo writes.
      for (int i = 0; i < GameData.partyMembers.length; i++)
        GameData.partyMembers[i] = tmpByte[(19 + i)];
      for (int j = 0; j < GameData.questFlags.length; j++)
        GameData.questFlags[j] = tmpByte[(22 + j)];
      for (int k = 0; k < GameData.flags.length; k++)
        GameData.flags[k] = tmpByte[(31 + k)];
    }
  }
  
  public void saveGameData(short s)
  {
    // 115 bytes covers offsets 0 through 114, the highest one loadGameData reads.
    byte[] data = new byte[115];
    // Every multi-byte value is stored low byte first, matching the read helpers.
    writeLong(GameData.playTime, data, 0);
    
    data[8] = GameData.partyJoined[0];
    data[9] = GameData.partyJoined[1];
    data[10] = GameData.partyJoined[2];
    
    writeShort(GameData.level[0], data, 11);
    writeShort(GameData.level[1], data, 13);
    writeShort(GameData.level[2], data, 15);
    writeShort(GameData.hp[0], data, 17);
    writeShort(GameData.hp[1], data, 19);
    writeShort(GameData.hp[2], data, 21);
    writeShort(GameData.maxHp[0], data, 23);
    writeShort(GameData.maxHp[1], data, 25);
    writeShort(GameData.maxHp[2], data, 27);
    writeShort(GameData.mp[0], data, 29);
    writeShort(GameData.mp[1], data, 31);
    writeShort(GameData.mp[2], data, 33);
    writeShort(GameData.maxMp[0], data, 35);
    writeShort(GameData.maxMp[1], data, 37);
    writeShort(GameData.maxMp[2], data, 39);
    writeShort(GameData.attack[0], data, 41);
    writeShort(GameData.attack[1], data, 43);
    writeShort(GameData.attack[2], data, 45);
    
    writeInt(GameData.partyExp[0], data, 47);
    writeInt(GameData.partyExp[1], data, 51);
    writeInt(GameData.partyExp[2], data, 55);
    writeInt(GameData.gold, data, 59);
    
    // Bytes 63-104 are cleared; 63-72 then keep what the layout had no place for (below).
    for (int i = 0; i < 12; i++) 
      data[(63 + i)] = 0;
    for (int j = 0; j < 15; j++) 
      data[(75 + j)] = 0;
    for (int k = 0; k < 15; k++) 
      data[(90 + k)] = 0;
    // Defense shorts take 63-68 and the four scenario and map bytes take 69-72. Bytes 73-104 stay
    // zero, and loadGameData never reads them.
    writeShort(GameData.defense[0], data, 63);
    writeShort(GameData.defense[1], data, 65);
    writeShort(GameData.defense[2], data, 67);
    data[69] = GameData.scenarioId;
    data[70] = GameData.scenarioStep;
    data[71] = GameData.mapKind;
    data[72] = GameData.mapVariant;
    data[105] = GameData.partyState[0];
    data[106] = GameData.partyState[1];
    data[107] = GameData.partyState[2];
    data[108] = GameData.partyEquip[0][0];
    data[109] = GameData.partyEquip[0][1];
    data[110] = GameData.partyEquip[1][0];
    data[111] = GameData.partyEquip[1][1];
    data[112] = GameData.partyEquip[2][0];
    data[113] = GameData.partyEquip[2][1];
    data[114] = GameData.storyStage;
    
    

    // Replaces the slot's single record, or adds it on the first save; failures are only printed.
    writeRecord(data, "game_data_1" + s);
    data = null;
  }

  public void savePlayerInfo(short slot)
  {
    // The fixed fields end at byte 18. partyMembers starts at 19, questFlags at 22 and flags at
    // 31, running to byte 94.
    byte[] data = new byte[95];
    // The live facing is held by the GameScreen, so it is pulled into GameData before packing.
    GameData.facing = this.game.moveDirX;
    
    writeShort(GameData.playerX, data, 0);
    writeShort(GameData.playerY, data, 2);
    writeShort(GameData.viewTileX, data, 4);
    writeShort(GameData.viewTileY, data, 6);
    writeShort(GameData.scrollX, data, 8);
    writeShort(GameData.scrollY, data, 10);
    data[12] = GameData.mapId;
    data[13] = GameData.facing;
    writeInt(GameData.eventFlags, data, 14);
    data[18] = GameData.partySize;
    
    for (int k = 0; k < GameData.partyMembers.length; k++)
      data[(19 + k)] = GameData.partyMembers[k];
    for (int l = 0; l < GameData.questFlags.length; l++)
      data[(22 + l)] = GameData.questFlags[l];
    for (int i1 = 0; i1 < GameData.flags.length; i1++)
      data[(31 + i1)] = GameData.flags[i1];
    writeRecord(data, "game_data_2" + slot);
    data = null;
  }
  
//  아이템 불러오기
  public void loadInventory(short s)
  {
    // Rows are stored one after another, each items[0].length bytes long, so with 20 columns
    // items[2][5] is byte 45. A missing record leaves items unchanged, and a shorter record
    // throws.
    byte[] tmpByte = loadRecord("inven_data" + s);
    if (tmpByte != null)
      for (int i = 0; i < GameData.items.length; i++)
        for (int j = 0; j < GameData.items[0].length; j++)
        	GameData.items[i][j] = tmpByte[(i * GameData.items[0].length + j)];
    tmpByte = null;
  }
  
//  아이템 정보 저장
  public void saveInventory(short slot)
  {
    // Every row is taken to be as long as row 0, so the size is the row count times that width.
    byte[] tmpByte = new byte[GameData.items.length * GameData.items[0].length];
    
    for (int i = 0; i < GameData.items.length; i++) {
      for (int j = 0; j < GameData.items[0].length; j++) {
        tmpByte[(i * GameData.items[0].length + j)] = GameData.items[i][j];
      }
    }
    writeRecord(tmpByte, "inven_data" + slot);
    tmpByte = null;
  }
  
  //옵션 불러오기
  public void loadOptions()
  {
    // Returns before reading or defaulting when GameCanvas.verifyKeyFive() is true, leaving the
    // options as they are.
    if (GameCanvas.verifyKeyFive()) return;
    byte[] tmpByte = readRecord("game_option");
    // With no stored options, defaults are filled in and saved so the next start finds a record.
    // frameLevel keeps its current value and is saved as it is.
    if (tmpByte == null) {
      GameData.soundOption = 1;
      GameData.volumeOption = 2;
      GameData.speedLevel = 4;
      GameData.vibrationOption = 0;
      GameData.languageOption = 0;
      saveOptions();
    } else {
      // The stored order differs from the field order: 0 frameLevel, 1 volume, 2 speed, 3
      // vibration, 4 sound, 5 language, exactly as saveOptions writes them.
      GameData.soundOption = tmpByte[4];
      GameData.volumeOption = tmpByte[1];
      GameData.speedLevel = tmpByte[2];
      GameData.vibrationOption = tmpByte[3];
      GameData.languageOption = tmpByte[5];
      GameData.frameLevel = tmpByte[0];
    }
    tmpByte = null;
    // The answer to "Включаем звук?" just before (soundVolume 0 or 1) turns the sound on or off,
    // and the saved volume is the level the music plays at.
    GameData.soundOption = (byte)(GameData.soundVolume == 0 ? 0 : 1);
    // Example: soundVolume 3 on entry and volumeOption 2 give soundOption 1 and soundVolume 2. A
    // soundVolume of 0 on entry gives 0 whatever the volume.
    GameData.soundVolume = (byte)(GameData.soundOption * GameData.volumeOption);
  }
//  옵션 정보 저장
  public void saveOptions()
  {
    // Six bytes, one per option, in the order loadOptions reads them.
    byte[] tmpByte = new byte[6];
    
    tmpByte[0] = GameData.frameLevel;
    tmpByte[1] = GameData.volumeOption;
    tmpByte[2] = GameData.speedLevel;
    tmpByte[3] = GameData.vibrationOption;
    tmpByte[4] = GameData.soundOption;
    tmpByte[5] = GameData.languageOption;
    
    writeRecord(tmpByte, "game_option");
    tmpByte = null;
  }
  

  public void savePlayTime(int newOrContinue, byte fileNumber)
  {
    // The record is 17 bytes: a long at 0, a long at 8, and the slot byte at 16.
    byte[] tempByteArray2 = readRecord("play_time");
    byte[] tempByteArray = new byte[17];
    
    // First write: playTime goes to 0, and the int zero at 8 plus the still-zero bytes 12-15 make
    // the long at 8 read back as 0.
    if (tempByteArray2 == null) {
      writeLong(GameData.playTime, tempByteArray, 0);
      writeInt(0, tempByteArray, 8);
      /*8번에 0을 넣는다.*/
    } else {	/*갖고온 데이타가 있다면*/
      long lastPlayTime = 0L;
      long totalPlayTime = 0L;
      lastPlayTime = readLong(lastPlayTime, tempByteArray2, 0);
      totalPlayTime = readLong(totalPlayTime, tempByteArray2, 8);
      // newOrContinue 1 updates only the long at 8; any other value updates only the long at 0.
      // Either way, the smaller of the stored and current time is kept and the other field is
      // copied through. Example: stored 5000 at 0, playTime 3000, newOrContinue 0 writes 3000;
      // with a playTime of 7000, 5000 stays.
      if (newOrContinue == 1) {
        writeLong(lastPlayTime, tempByteArray, 0);
        if (GameData.playTime < totalPlayTime)
          writeLong(GameData.playTime, tempByteArray, 8);
        else
          writeLong(totalPlayTime, tempByteArray, 8);
      } else {
        if (GameData.playTime < lastPlayTime)
          writeLong(GameData.playTime, tempByteArray, 0);
        else
          writeLong(lastPlayTime, tempByteArray, 0);
        writeLong(totalPlayTime, tempByteArray, 8);
      }
    }
    
    // The slot byte is written in every case; loadPlayTime returns it as playTimes[2].
    tempByteArray[16] = fileNumber;
    
    writeRecord(tempByteArray, "play_time");
    tempByteArray = null;
    tempByteArray2 = null;
  }
  
  //플레이 정보 불러오기
  public long[] loadPlayTime()
  {
    // All three entries stay 0 when there is no record.
    long[] playTimes = new long[3];
    byte[] tempByteArray = readRecord("play_time");
    if (tempByteArray != null) {
      playTimes[0] = readLong(playTimes[0], tempByteArray, 0);
      playTimes[1] = readLong(playTimes[1], tempByteArray, 8);
      // Read as a signed byte and widened, so stored values above 127 come back negative.
      playTimes[2] = tempByteArray[16];
    }
    return playTimes;
  }
  
  
  public String getSaveSummary(byte word)
  {
	StringBuffer summary = new StringBuffer();
    // Side effect: the chosen slot is loaded into GameData and items, replacing the live state. If
    // that slot has no data, the values already in memory are reported instead.
    long[] playTimes = loadPlayTime();
    // StringBuffer has no byte overload, so word is appended as its decimal number.
    summary.append(word);
    // word 0 reads slot 2 with the time stored at 8. Any other word reads the slot number stored
    // at byte 16, with the time stored at 0.
    if (word == 0) {
      loadGameData((short)2);
      loadInventory((short)2);
      // Division by 1000 drops the remainder: 125400 becomes 125.
      summary.append("/").append(playTimes[1] / 1000L);
    } else {
      loadGameData((short)playTimes[2]);
      loadInventory((short)playTimes[2]);
      summary.append("/").append(playTimes[0] / 1000L);
    }
    
    summary.append("/").append(GameData.partyJoined[0]).append("/").append(GameData.partyJoined[1]).append("/").append(GameData.partyJoined[2]);
    
    // Rows 30-38 each add column 0, column 2 and columns 3-19, so items needs at least 39 rows and
    // 20 columns. The whole line then holds 176 values.
    for (int i = 0; i < 9; i++) {
      summary.append("/").append(GameData.items[(30 + i)][0]).append("/").append(GameData.items[(30 + i)][2]);
      for (int j = 0; j < 17; j++) {
        summary.append("/").append(GameData.items[(30 + i)][(3 + j)]);
      }
    }
    
    return summary.toString();
  }
  
  /**
   * Copies the three slot-3 records into slot 2. A missing source comes back null, its write then
   * fails inside writeRecord's catch, and that slot-2 record keeps its old contents.
   */
  public void copyGameDataSlots()
  {
    byte[] gameData = loadRecord("game_data_13");
    byte[] playerInfo = loadRecord("game_data_23");
    byte[] inventory = loadRecord("inven_data3");
    
    writeRecord(gameData, "game_data_12");
    writeRecord(playerInfo, "game_data_22");
    writeRecord(inventory, "inven_data2");
    
    gameData = null;
    playerInfo = null;
    inventory = null;
  }
  
  
  public String loadLocalizedText(String name, int index)
  {
    byte[] tmpByte = null;
    // Returns null when GameCanvas.verifyKeyFive() is true.
    if (GameCanvas.verifyKeyFive())
      return null;
    tmpByte = null;
    // The chunk comes from the GameScreen's loader; decoding it also replaces charOffsets and
    // charCount.
    tmpByte = this.game.loader.readDataChunk(index, name);
    return decodeUtf8(tmpByte,tmpByte.length);
  }
  
  public  String loadText(String name)
  {
    // With keepBytes 0 only the decoded string is produced. bytes stays as it was, though
    // byteCount, charOffsets and charCount change.
    return readTextResource(name, 0);
  }
  
  
  /**
   * Reads /text/<name>.txt whole. When keepBytes is non-zero, the bytes are also kept in the
   * bytes field for wrapText, with a leading UTF-8 byte-order mark dropped. Any exception leaves
   * text null.
   */
  public String readTextResource(String name, int keepBytes)
  {
	// Returns null when GameCanvas.verifyKeyFive() is true.
	if(GameCanvas.verifyKeyFive()) return null;
    String text = null;
    // When the resource is absent, the first use of stream throws and the catch leaves text null.
    InputStream stream = GameCanvas.getResource(getClass(),
    		"/text/" + name + ".txt");
    try {
      byte[] fileBytes = null;
      // The buffer is sized from available() and filled by a single read call.
      fileBytes = new byte[stream.available()];
      // The length in bytes, kept for the copy into bytes below and for wrapText.
      byteCount = stream.available();
	  
      stream.read(fileBytes);
      if (keepBytes == 0) {
        text = decodeUtf8(fileBytes,fileBytes.length);
      } else {
        // UTF-8 BOM(EF BB BF)이 있으면 건너뛴다.
        if (fileBytes[0] == -17) {
          // Only the first byte is tested for 0xEF (-17 as a signed byte); when it matches, three
          // bytes are dropped. An empty file throws on fileBytes[0], ending in the catch with text
          // null.
          bytes = new byte[byteCount - 3];
          byteCount -= 3;
          System.arraycopy(fileBytes, 3, bytes, 0, byteCount);
          fileBytes = null;
        } else {
          bytes = new byte[byteCount];
          
          System.arraycopy(fileBytes, 0, bytes, 0, byteCount);
        }
        // byteCount already excludes the mark here, so decoding and wrapText see only the text.
        text = decodeUtf8(bytes, byteCount);
      }
    }
    catch (Exception e) {}finally
    {
      if (stream != null) {
        try {
          stream.close();
          stream = null;System.gc();
        } catch (IOException ioe) {}
      }
    }
    return text;
  }

  // UTF-8 바이트를 디코딩하고, 글자마다 시작 바이트 위치를 charOffsets에 남긴다.
  public String decodeUtf8(byte[] source, int inputLength)
  {
	  // Returns null, leaving charOffsets and charCount as they were, when
	  // GameCanvas.verifyKeySeven() is true.
	  if(GameCanvas.verifyKeySeven()) return null;
	  
	  // Sized to the byte count, which is the most characters the input can yield.
	  char[] outputChars = new char[inputLength];
    
	  byte[] inputBytes = new byte[inputLength];
    
	  int outputCount = 0;
	  int inputCount = 0;
    // Each character takes at least one byte, so inputLength entries are enough.
    int[] multibyteIndexTemp = new int[inputLength];

    // source must hold at least inputLength bytes.
    System.arraycopy(source, 0,inputBytes, 0,inputLength);
    while (inputCount < inputLength)
    {
      int c = inputBytes[(inputCount++)] & 0xFF;
      
      // The high four bits of the lead byte set the sequence length: 0-7 one byte, 12-13 two, 14
      // three. Lead bytes with 8-11 or 15 match no case and are dropped without output, and a
      // sequence cut off at the end throws.
      switch (c >> 4)
      {
      case 0: 
      case 1: 
      case 2: 
      case 3: 
      case 4: 
      case 5: 
      case 6: 
      case 7: 
        outputChars[(outputCount++)] = (char)c;
        // The offset recorded is always the lead byte's index, so for "a가" (61 EA B0 80)
        // charOffsets becomes {0, 1}.
        multibyteIndexTemp[(outputCount - 1)] = (inputCount - 1);
        break;
      case 12:
      case 13: 
      {
        byte char2 = inputBytes[(inputCount++)];
        // Example: C3 A9 gives (0x03 << 6) | 0x29 = 0xE9.
        outputChars[(outputCount++)] = ((char)((c & 0x1F) << 6 | char2 & 0x3F));
        
        multibyteIndexTemp[(outputCount - 1)] = (inputCount - 2);
        break;
      }
      case 14: 
      {
        byte char2 = inputBytes[(inputCount++)];
        byte char3 = inputBytes[(inputCount++)];
        // Example: EA B0 80 gives 0xA << 12 | 0x30 << 6 | 0 = 0xAC00.
        outputChars[(outputCount++)] = 
          ((char)((c & 0xF) << 12 | (char2 & 0x3F) << 6 | (char3 & 0x3F) << 0));
        
        multibyteIndexTemp[(outputCount - 1)] = (inputCount - 3);break;
      }
      }
      }
    // Trimmed to outputCount, so its length equals charCount.
    charOffsets = null;
    charOffsets = new int[outputCount];
    System.arraycopy(multibyteIndexTemp, 0, charOffsets, 0, outputCount);
    multibyteIndexTemp = null;
    inputBytes = null;
    charCount = outputCount;
    return new String(outputChars, 0, outputCount);
  }
  

  
  /**
   * Rebuilds bytes using lineLength-based spacing and '$' markers, working from bytes and
   * charOffsets. Because of this, a text must first be loaded through readTextResource with a
   * non-zero keepBytes. Each growth step copies the whole buffer into a larger array. On return,
   * byteCount and bytes hold the result.
   */
  synchronized void wrapText()
  {
    System.out.println("Hehehehehehehehehe");
    // The buffer grows by copying into a fresh array at every step. Each char holds one source
    // byte (0-255), so the output is built from bytes, not decoded characters.
    char[] wrappedTextChars = null;
    int wrappedTextCharLength = 0;
    
    // gv_count walks the characters; paragraphCount counts body characters since the last '$' or
    // page break; word_spc is the heading word's length in characters; paragraphOffset counts the
    // page breaks inserted so far.
    int gv_count = 0;
    int paragraphCount = 0;
    int word_spc = 0;
    boolean done = false;
    boolean inWord = false;
    int paragraphOffset = 0;
    char lastParagraphChar = '\0';
    int wordStart = 0;
    int wordEnd = 0;
    boolean firstCharOfTheWord = true;
    int number_count = 0;
    // Until the first '$', each character resets the buffer to just the text's first byte, so only
    // that byte is kept.
    boolean beforeFirstMarker = true;
    
    System.out.println("m_nstrlen"+charCount);
    
    while (gv_count < charCount)
    {
      System.out.println("index = "+gv_count);
      System.out.println("wwwwwwwwwwwwwwwwww 0");
      // At a '$' marker, paragraphOffset is added to the byte before it, and that value is kept
      // for later breaks. With one break already inserted, a preceding '1' becomes '2'. This
      // writes into the buffer's last slot, so the text must not start with '$'.
      if (bytes[charOffsets[gv_count]] == '$')
      {
        System.out.println("wwwwwwwwwwwwwwwwww 1");

        paragraphCount = 0;
        beforeFirstMarker = false;
        done = true;
        
        wrappedTextChars[(wrappedTextCharLength - 1)] += paragraphOffset;
        lastParagraphChar = wrappedTextChars[(wrappedTextCharLength - 1)];
        
        char[] tempWrap = null;
        tempWrap = new char[wrappedTextCharLength];
        
        System.arraycopy(wrappedTextChars, 0, tempWrap, 0, wrappedTextCharLength);
        wrappedTextCharLength += 1;
        wrappedTextChars = null;
        wrappedTextChars = new char[wrappedTextCharLength];
        
        System.arraycopy(tempWrap, 0, wrappedTextChars, 0, tempWrap.length);
        
        wrappedTextChars[(wrappedTextCharLength - 1)] = '$';
        
        gv_count++;
        System.out.println("index = "+gv_count);
        word_spc = 0;
        // A '$' as the last character ends the walk with the '$' appended.
        if (gv_count == charCount) break;
      }
      
      // After a '$', leading spaces are skipped and the heading word is copied byte by byte while
      // word_spc counts its characters. The first space after the word records wordEnd and leaves
      // this mode.
      if (done == true)
      {
        System.out.println("wwwwwwwwwwwwwwwwww 2");
        if (bytes[charOffsets[gv_count]] == 32)
        {
          if (inWord == true)
          {
            wordEnd = charOffsets[gv_count];
            
            firstCharOfTheWord = true;
            done = false;
          }
          gv_count++;
          continue;
        }
        
        inWord = true;
        if (true == firstCharOfTheWord)
        {
          wordStart = charOffsets[gv_count];
          firstCharOfTheWord = false;
        }
        
        char[] tempWrap = null;
        tempWrap = new char[wrappedTextCharLength];
        
        System.arraycopy(wrappedTextChars, 0, tempWrap, 0, wrappedTextCharLength);
        
        // temp is the current character's byte length, the gap to the next offset. For the last
        // character it is 0, so none of its bytes are appended.
        int temp = 
          gv_count != charCount - 1 ? charOffsets[(gv_count + 1)] - charOffsets[gv_count] : 0;
        
        wrappedTextCharLength += temp;
        wrappedTextChars = null;
        wrappedTextChars = new char[wrappedTextCharLength];
        
        System.arraycopy(tempWrap, 0, wrappedTextChars, 0, tempWrap.length);
        
        copyBytes(bytes, charOffsets[gv_count], wrappedTextChars, tempWrap.length, temp);
        word_spc += 1;
        
        gv_count++;
        System.out.println("index = "+gv_count);
        continue;
      }
      
      System.out.println("wwwwwwwwwwwwwwwwww 3");
      // Between the heading word and the body, further spaces are skipped; the first other
      // character ends the heading line.
      if (inWord == true)
      {
        if (bytes[charOffsets[gv_count]] == 32)
        {
          gv_count++;
        }
        else
        {
          inWord = false;
          // Pads the heading to lineLength columns: with lineLength 17 and a 4-character word, 13
          // spaces follow it, then the body's first character.
          number_count = lineLength - word_spc;
          char[] tempWrapChars = null;
          tempWrapChars = new char[wrappedTextCharLength];
          System.arraycopy(wrappedTextChars, 0, tempWrapChars, 0, wrappedTextCharLength);
          
          int temp = 
            gv_count != charCount - 1 ? charOffsets[(gv_count + 1)] - charOffsets[gv_count] : 0;
          wrappedTextCharLength += number_count;
          wrappedTextCharLength += temp;
          
          wrappedTextChars = null;
          wrappedTextChars = new char[wrappedTextCharLength];
          for (int i = 0; i < wrappedTextCharLength; i++) {
            wrappedTextChars[i] = 32;
          }
          
          System.arraycopy(tempWrapChars, 0, wrappedTextChars, 0, tempWrapChars.length);
          
          copyBytes(bytes, charOffsets[gv_count], wrappedTextChars, 
            wrappedTextCharLength - temp, temp);
          
          gv_count++;
          paragraphCount++;
        }
        
        System.out.println("index = "+gv_count);
        continue;
      }
      
      System.out.println("wwwwwwwwwwwwwwwwww 4");
      // After lineLength * 2 = 34 body characters, a page break goes in before the current
      // character: lastParagraphChar + 1, a '$', the heading word's bytes from wordStart to
      // wordEnd, then number_count spaces.
      if (paragraphCount == (lineLength * 2))
      {
        char[] tempWrapSecond = null;
        tempWrapSecond = new char[wrappedTextCharLength];
        System.arraycopy(wrappedTextChars, 0, tempWrapSecond, 0, wrappedTextCharLength);
        
        // The 2 covers the label and the '$'; the padding reuses number_count from the heading.
        wrappedTextCharLength += 2 + wordEnd - wordStart + number_count;
        
        wrappedTextChars = null;
        wrappedTextChars = new char[wrappedTextCharLength];
        
        for (int i = 0; i < wrappedTextCharLength; i++) {
          wrappedTextChars[i] = 32;
        }
        
        System.arraycopy(tempWrapSecond, 0, wrappedTextChars, 0, tempWrapSecond.length);
        wrappedTextChars[tempWrapSecond.length] = (char)(lastParagraphChar + 1);
        
        // Added to the label before the next '$', shifting later labels by the number of pages
        // inserted.
        paragraphOffset++;
        wrappedTextChars[(tempWrapSecond.length + 1)] = '$';
        
        copyBytes(bytes, wordStart, wrappedTextChars, tempWrapSecond.length + 2, wordEnd - wordStart);
        
        paragraphCount = 0;
      }
      
      // An ordinary body character: its bytes are appended and it is counted toward the page.
      if (beforeFirstMarker != true)
      {
        char[] tempWrap = null;
        tempWrap = new char[wrappedTextCharLength];
        
        System.arraycopy(wrappedTextChars, 0, tempWrap, 0, wrappedTextCharLength);
        
        int temp = 
          gv_count != charCount - 1 ? charOffsets[(gv_count + 1)] - charOffsets[gv_count] : 0;
        
        wrappedTextCharLength += temp;
        wrappedTextChars = null;
        wrappedTextChars = new char[wrappedTextCharLength];
        
        System.arraycopy(tempWrap, 0, wrappedTextChars, 0, tempWrap.length);
        
        copyBytes(bytes, charOffsets[gv_count], wrappedTextChars, tempWrap.length, temp);
        
        gv_count++;
        paragraphCount++;
      }
      else
      {
        wrappedTextChars = new char[1];
        
        wrappedTextCharLength = 1;
        
        copyBytes(bytes, 0, wrappedTextChars, 0, wrappedTextCharLength);
        
        gv_count++;
      }
      
      System.out.println("index = "+gv_count);
    }
    
    // From here byteCount and bytes describe the wrapped text, while charOffsets and charCount
    // still describe the input.
    byteCount = wrappedTextCharLength;
    
    bytes = null;
    bytes = new byte[wrappedTextCharLength];
    
    // Each char is narrowed to a byte, so only the low 8 bits survive.
    for (int i = 0; i < byteCount; i++)
      bytes[i] = (byte)wrappedTextChars[i];
    
    wrappedTextChars = null;
  }

  // System.arraycopy copies only between arrays of one type, so each byte is widened here.
  private void copyBytes(byte[] source, int sourceOffset, char[] target, int targetOffset, int length)
  {
    // Masking with 0xFF keeps bytes 0x80-0xFF as 128-255 instead of sign-extended values near
    // 65535, so the narrowing in wrapText restores them exactly.
    for (int i = 0; i < length; i++)
      target[targetOffset + i] = (char)(source[sourceOffset + i] & 0xFF);
  }
  
  /**
   * Low byte first: writeShort(0x1234) stores 34, then 12.
   */
  private void writeShort(short value, byte[] buffer, int offset)
  {
    buffer[offset] = ((byte)(value & 0xFF));
    buffer[(offset + 1)] = ((byte)((value & 0xFF00) >> 8));
  }
  
  private void writeInt(int value, byte[] buffer, int offset)
  {
    buffer[offset] = ((byte)(value & 0xFF));
    buffer[(offset + 1)] = ((byte)((value & 0xFF00) >> 8));
    buffer[(offset + 2)] = ((byte)((value & 0xFF0000) >> 16));
    buffer[(offset + 3)] = ((byte)((value & 0xFF000000) >>> 24));
  }
  
  private void writeLong(long value, byte[] buffer, int offset)
  {
    buffer[offset] = ((byte)(int)(value & 0xFFL));
    buffer[(offset + 1)] = ((byte)(int)((value & 0xFF00L) >> 8));
    buffer[(offset + 2)] = ((byte)(int)((value & 0xFF0000L) >> 16));
    buffer[(offset + 3)] = ((byte)(int)((value & 0xFF000000L) >> 24));
    buffer[(offset + 4)] = ((byte)(int)((value & 0xFF00000000L) >> 32));
    buffer[(offset + 5)] = ((byte)(int)((value & 0xFF0000000000L) >> 40));
    buffer[(offset + 6)] = ((byte)(int)((value & 0xFF000000000000L) >> 48));
    buffer[(offset + 7)] = ((byte)(int)((value & 0xFF00000000000000L) >>> 56));
  }
  
  /**
   * Bytes are ORed into value, so callers pass 0 to get the stored number: 34 12 reads as 0x1234,
   * and FF FF reads as -1 after the short cast.
   */
  private short readShort(short value, byte[] buffer, int offset)
  {
    value = (short)(value | buffer[offset] & 0xFF);
    value = (short)(value | (buffer[(offset + 1)] & 0xFF) << 8);
    return value;
  }
  
  private int readInt(int value, byte[] buffer, int offset)
  {
    // Returns 0 without reading when GameCanvas.verifyKeyFive() is true.
    if (GameCanvas.verifyKeyFive()) return 0;
    value |= buffer[offset] & 0xFF;
    value |= (buffer[(offset + 1)] & 0xFF) << 8;
    value |= (buffer[(offset + 2)] & 0xFF) << 16;
    value |= (buffer[(offset + 3)] & 0xFF) << 24;
    
    return value;
  }
  
  private long readLong(long value, byte[] buffer, int offset)
  {
    // Each byte is masked as a long, so the shifts of 32 and above keep their bits.
    value |= buffer[offset] & 0xFFL;
    value |= (buffer[(offset + 1)] & 0xFFL) << 8;
    value |= (buffer[(offset + 2)] & 0xFFL) << 16;
    value |= (buffer[(offset + 3)] & 0xFFL) << 24;
    value |= (buffer[(offset + 4)] & 0xFFL) << 32;
    value |= (buffer[(offset + 5)] & 0xFFL) << 40;
    value |= (buffer[(offset + 6)] & 0xFFL) << 48;
    value |= (buffer[(offset + 7)] & 0xFFL) << 56;
    
    return value;
  }
  
  /**
   * Each store holds one record at id 1, replaced when present and otherwise added as the store's
   * first record, which takes id 1. Errors are printed and swallowed, so callers cannot tell when
   * a save failed.
   */
  private void writeRecord(byte[] data, String recordName) {
	    RecordStore tmpRecord = null;
	    try
	    {
	      // true creates the store on the first save.
	      tmpRecord = RecordStore.openRecordStore(recordName, true);
	      if (tmpRecord.getNumRecords() > 0) 
	        tmpRecord.setRecord(1, data, 0, data.length);
	      else
	        tmpRecord.addRecord(data, 0, data.length);
	      tmpRecord.closeRecordStore();
	      tmpRecord = null;
	    }
	    catch (Exception e)
	    {
	      System.out.println("Write Error!filename = " + recordName); 
	      // A store opened before the failure is closed here too.
	      try { if (tmpRecord != null) tmpRecord.closeRecordStore(); } catch (Exception closeError) {}
	    }
  }

  /**
   * Returns the contents of record 1, or null when the store does not exist (opening with false
   * throws and the catch returns null), holds no records, or any read step fails.
   */
  private byte[] readRecord(String recordName)
  {
	byte[] tmp = null;
  
    try
    {
      tmp = null;
      RecordStore tmpRecordStore = RecordStore.openRecordStore(recordName, false);
      if (tmpRecordStore == null) { System.out.println("this is the problem");
        return null;
      }
      if (tmpRecordStore.getNumRecords() > 0)
      {
	    ByteArrayInputStream byteStream = new ByteArrayInputStream(tmpRecordStore.getRecord(1));
        DataInputStream tempIS = new DataInputStream(byteStream);
        
        // For a ByteArrayInputStream, available() is the full record length, so one read takes it
        // all.
        tmp = new byte[tempIS.available()];
        
        tempIS.read(tmp, 0, tmp.length);
        tempIS.close();
        tempIS = null;
      }
      tmpRecordStore.closeRecordStore();
      tmpRecordStore = null;
    }
    catch (Exception e) {
      System.out.println("Read Error!filename = " + recordName);
      tmp = null;
      return null;
    }
    return tmp;
  }
  
}
