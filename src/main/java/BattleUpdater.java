/**
 * Runs one frame of a side-scrolling battle on the GameScreen held in battle and on the static
 * GameData arrays, which are the only state these methods share. updateFrame drives the frame: it
 * steps party member 0 through its action states, lets members 1 and 2 finish hit reactions, moves
 * the party projectile, refreshes the low hit point and magic point flags, checks for a lost
 * battle, and then animates each enemy, moves its projectile and removes enemies whose state
 * reached 10. Each party member has a row in battle.enemyStats whose column 0 is its state, column
 * 2 its position and column 4 a frame counter for the current state; for enemies, Avatar.values
 * columns 0, 2 and 5 play the same roles. Hits on enemies go through applySkillEffect and hits on
 * the party through applyAttack; both call rollHit, which calls calcDamage and applyDamage to
 * change hit points. Enemies sit at larger positions than the party, so every distance check
 * subtracts a member position from an enemy position.
 */
public class BattleUpdater {
	/**
	 * The battle screen whose arrays every method reads and writes; the constructor sets it and
	 * nothing here replaces it.
	 */
	GameScreen battle;

	public BattleUpdater(GameScreen battle) {
		this.battle = battle;
	}

	/**
	 * The steps run in a fixed order: member states change first, so the flag and defeat checks
	 * read this frame's column 0, and a member whose fall ended this frame already counts as down.
	 * Enemies update last, so projectiles and attacks launched this frame act on the party states
	 * set above.
	 */
	void updateFrame() {
		updateUnitState();
		updateMemberReactions();
		// update party battle state
		if (battle.partyActive[0] != 0) {
			// increment battle state counter
			incrementCounter(battle.partyStatus[0]);
		}
		// For each of the three on-screen slots, slotIndex gives the party member, and two flags
		// in that member's skillTable row are set: column 0 when hit points are below a third of
		// the maximum, column 1 for magic points. equipTable holds a matching counter that the
		// next loop raises while the flag is set.
		for (int i = 0; i < 3; i++) {
			// A member counts only when joined and not in state 6 or 7, the states applyAttack
			// starts when hit points reach zero; otherwise both flags and both counters are
			// cleared.
			if (GameData.partyJoined[battle.slotIndex[i]] == 1
					&& battle.enemyStats[battle.slotIndex[i]][0] != 6
					&& battle.enemyStats[battle.slotIndex[i]][0] != 7) {
				// if our hitpoints are less than 1/3 maximum
				if (GameData.hp[battle.slotIndex[i]] < (GameData.maxHp[battle.slotIndex[i]]
						+ battle.sumStatBonus(battle.slotIndex[i], 5)) / 3) {
					// The threshold uses integer division of the maximum plus sumStatBonus column
					// 5; e.g. maxHp 95 with a bonus of 5 gives 100 / 3 = 33, so 32 hit points sets
					// the flag and 33 clears it.
					battle.skillTable[battle.slotIndex[i]][0] = 1;
				} else {
					// Clearing the counter with the flag makes it start again from 0 the next time
					// the value drops below the threshold.
					battle.skillTable[battle.slotIndex[i]][0] = 0;
					battle.equipTable[battle.slotIndex[i]][0] = 0;
				}
			} else {
				// A member who is not joined or is down keeps both flags and counters at 0, so
				// nothing carries over when it returns.
				battle.skillTable[battle.slotIndex[i]][0] = 0;
				battle.equipTable[battle.slotIndex[i]][0] = 0;
			}
			if (GameData.partyJoined[battle.slotIndex[i]] == 1
					&& battle.enemyStats[battle.slotIndex[i]][0] != 6
					&& battle.enemyStats[battle.slotIndex[i]][0] != 7) {
				// characters magic points are less than 1/3 maximum
				if (GameData.mp[battle.slotIndex[i]] < (GameData.maxMp[battle.slotIndex[i]]
						+ battle.sumStatBonus(battle.slotIndex[i], 6)) / 3) {
					// The same test for magic points, with sumStatBonus column 6 added to maxMp.
					battle.skillTable[battle.slotIndex[i]][1] = 1;
				} else {
					battle.skillTable[battle.slotIndex[i]][1] = 0;
					battle.equipTable[battle.slotIndex[i]][1] = 0;
				}
			} else {
				battle.skillTable[battle.slotIndex[i]][1] = 0;
				battle.equipTable[battle.slotIndex[i]][1] = 0;
			}
		}
		// party battle state
		for (int i = 0; i < 3; i++) {
			// Counters rise by one per frame while their flag is set and stop at 8; e.g. a flag
			// held for 20 frames leaves the counter at 8, and it only goes back to 0 when the flag
			// is cleared above.
			if (battle.skillTable[battle.slotIndex[i]][0] == 1) {
				if (battle.equipTable[battle.slotIndex[i]][0] < 8)
					battle.equipTable[battle.slotIndex[i]][0]++;
			}
			if (battle.skillTable[battle.slotIndex[i]][1] == 1) {
				if (battle.equipTable[battle.slotIndex[i]][1] < 8)
					battle.equipTable[battle.slotIndex[i]][1]++;
			}
		}
		// if no party member can still fight
		if ((GameData.partyJoined[0] == 0 || GameData.partyJoined[0] == 1 && battle.enemyStats[0][0] == 7)
				&& (GameData.partyJoined[1] == 0 || GameData.partyJoined[1] == 1 && battle.enemyStats[1][0] == 7)
				&& (GameData.partyJoined[2] == 0
						|| GameData.partyJoined[2] == 1 && battle.enemyStats[2][0] == 7)) {
			// The condition above reads partyJoined and enemyStats by member number, not through
			// slotIndex; a member is out when not joined or in state 7, so a member still falling
			// in state 6 keeps the battle going. For map 18, scenario 4, step 6 the loss is
			// replaced: slots go back to the identity order, fixed values are stored, the screen
			// moves to state 21 and the method returns before enemies update.
			if (GameData.mapId == 18 && GameData.scenarioId == 4 && GameData.scenarioStep == 6) {
				battle.activeSlot = 0;
				battle.slotOrder[0] = 0;
				battle.slotOrder[1] = 1;
				battle.slotOrder[2] = 2;
				battle.slotIndex[0] = 0;
				battle.slotIndex[1] = 1;
				battle.slotIndex[2] = 2;
				battle.turnOwner = 0;
				battle.stepCounter = 2;
				battle.pendingAction = 111;
				battle.totalDamage = 99;
				battle.actionCounter = 0;
				battle.screenState = 21;
				return;
			}
			// In every other case battle.mid is played with false and 0 as the other arguments and
			// the screen moves to state 28; the enemy loop below still runs this frame.
			battle.playSound("/sound/battle.mid", false, 0);
			battle.screenState = 28;
		}
		// Each enemy is animated before its projectile moves, so an attack frame that launches a
		// projectile (counter set to 1) also moves it in the same frame through updateUnitAction.
		for (int i = 0; i < battle.enemies.length; i++) {
			if (battle.enemies[i] != null) {
				updateUnitAnimation(battle.enemies[i], i);
				if (battle.enemies[i].counter != 0)
					updateUnitAction(battle.enemies[i], i, battle.enemies[i].effectId);
				// if defeated
				if (battle.enemies[i].values[0] == 10) {
					// An enemy reaches state 10 only by finishing its state 7 animation. While
					// flag 61 is 1 or 2, each removed enemy of kind 5 (values column 4) adds one
					// to flag 62, and reaching 8 sets flag 61 to 2; e.g. with flag 62 at 7, one
					// more such enemy makes it 8.
					if ((GameData.flags[61] == 1 || GameData.flags[61] == 2)
							&& battle.enemies[i].values[4] == 5) {
						GameData.flags[62]++;
						if (GameData.flags[62] >= 8)
							GameData.flags[61] = 2;
					}
					// Clearing the slot frees it for the summoning code in updateUnitAnimation,
					// which fills the first null slot, and every loop here skips null entries.
					battle.enemies[i] = null;
					// Asks the Java runtime for a garbage collection after dropping the Avatar;
					// the runtime may ignore the request.
					System.gc();
				}
			}
		}
	}

	// Members 1 and 2 only react to hits: a hit (4), a miss (5) or a screen-wide hit (8) ends after
	// its frames, and a knocked-out member (6) falls to state 7, with member 0's timings.
	void updateMemberReactions() {
		for (int m = 1; m < 3; m++) {
			int state = battle.enemyStats[m][0];
			if (state == 4 || state == 5 || state == 6 || state == 8) {
				battle.enemyStats[m][4]++;
				// Frame limits per state are 8 for state 6, 6 for state 8 and 4 for states 4 and
				// 5. E.g. a member entering state 6 with counter 0 reaches 8 on the eighth call
				// and moves to state 7, while states 4, 5 and 8 return to state 0.
				if (battle.enemyStats[m][4] >= (state == 6 ? 8 : state == 8 ? 6 : 4)) {
					battle.enemyStats[m][0] = state == 6 ? 7 : 0;
					battle.enemyStats[m][4] = 0;
					battle.enemyStats[m][6] = 0;
					battle.partyAlive[m] = true;
				}
			}
		}
	}

	// update unit state during battle
	void updateUnitState() {
		Object obj = null;
		// When GameCanvas.verifyKeySeven() returns true the whole method is skipped, including the
		// resets just below, so member 0 keeps last frame's values and state.
		if (GameCanvas.verifyKeySeven())
			return;
		// Each frame partyLevel[0], partyDamage[0], partyTarget[0] and partyHp[0][0] go back to 0
		// or 99, and only the branch that runs below writes them again, so a sequence must set
		// them on every frame it wants them to show.
		battle.partyLevel[0] = 0;
		battle.partyDamage[0] = 99;
		battle.partyTarget[0] = 99;
		battle.partyHp[0][0] = 99;
		int counter;
		// Member 0's state in column 0 picks the branch; most branches count frames in column 4
		// and, when finished, set columns 0 and 4 back to 0 (state 6 ends in 7 instead).
		switch (battle.enemyStats[0][0]) {
			case 0:
			{
				// In screen state 104 with member 0 active, lastAction follows saveSlot: 9 gives 1
				// only when itemCount[0] is 1, 11 copies itemCount[0], and any other saveSlot
				// clears lastAction and roundLimit once pendingCount is 0.
				if (battle.screenState == 104 && battle.activeSlot == 0) {
					if (battle.saveSlot == 9) {
						if (battle.itemCount[0] == 1) {
							battle.lastAction = 1;
						} else {
							battle.lastAction = 0;
						}
					} else if (battle.saveSlot == 11) {
						battle.lastAction = battle.itemCount[0];
					} else if (battle.pendingCount == 0) {
						battle.lastAction = 0;
						battle.roundLimit = 0;
					}
				}
				// Idle: frame 0, with column 3 flipping between -7 and -8 on alternate frames.
				battle.enemyStats[0][1] = 0;
				if (battle.enemyStats[0][3] == -7)
					battle.enemyStats[0][3] = -8;
				else
					battle.enemyStats[0][3] = -7;
				// When another slot is active, member 0 keeps its spacing from it. counter is
				// member 0's position minus the active member's, and the wanted gap is 35 times
				// the difference of their slotOrder values, e.g. orders 0 and 2 want 70. A larger
				// gap starts state 1 with direction 2, which lowers column 2; a smaller gap starts
				// direction 3 unless anyEnemyReady(0) is true, in which case, as on an exact
				// match, maybeAssignHelper(0, false) is called.
				if (battle.activeSlot != 0) {
					counter = battle.enemyStats[0][2] - battle.enemyStats[battle.activeSlot][2];
					if (battle.slotOrder[0] == 0) {
						if (battle.slotOrder[battle.activeSlot] == 1) {
							// Worked case: member 0 at 100 and the active member at 50 give
							// counter 50, above 35, so state 1 with direction 2 moves member 0 six
							// a frame toward the active member.
							if (counter < 35) {
								if (battle.anyEnemyReady(0)) {
									battle.maybeAssignHelper(0, false);
								} else {
									battle.enemyStats[0][0] = 1;
									battle.enemyStats[0][5] = 3;
								}
							} else if (counter > 35) {
								battle.enemyStats[0][0] = 1;
								battle.enemyStats[0][5] = 2;
							} else {
								battle.maybeAssignHelper(0, false);
							}
						} else if (battle.slotOrder[battle.activeSlot] == 2) {
							if (counter < 70) {
								if (battle.anyEnemyReady(0)) {
									battle.maybeAssignHelper(0, false);
								} else {
									battle.enemyStats[0][0] = 1;
									battle.enemyStats[0][5] = 3;
								}
							} else if (counter > 70) {
								battle.enemyStats[0][0] = 1;
								battle.enemyStats[0][5] = 2;
							} else {
								battle.maybeAssignHelper(0, false);
							}
						}
					} else if (battle.slotOrder[0] == 1) {
						if (battle.slotOrder[battle.activeSlot] == 0) {
							if (counter < -35) {
								if (battle.anyEnemyReady(0)) {
									battle.maybeAssignHelper(0, false);
								} else {
									battle.enemyStats[0][0] = 1;
									battle.enemyStats[0][5] = 3;
								}
							} else if (counter > -35) {
								battle.enemyStats[0][0] = 1;
								battle.enemyStats[0][5] = 2;
							} else {
								battle.maybeAssignHelper(0, false);
							}
						} else if (battle.slotOrder[battle.activeSlot] == 2) {
							if (counter < 35) {
								if (battle.anyEnemyReady(0)) {
									battle.maybeAssignHelper(0, false);
								} else {
									battle.enemyStats[0][0] = 1;
									battle.enemyStats[0][5] = 3;
								}
							} else if (counter > 35) {
								battle.enemyStats[0][0] = 1;
								battle.enemyStats[0][5] = 2;
							} else {
								battle.maybeAssignHelper(0, false);
							}
						}
					} else if (battle.slotOrder[0] == 2) {
						if (battle.slotOrder[battle.activeSlot] == 0) {
							if (counter < -70) {
								if (battle.anyEnemyReady(0)) {
									battle.maybeAssignHelper(0, false);
								} else {
									battle.enemyStats[0][0] = 1;
									battle.enemyStats[0][5] = 3;
								}
							} else if (counter > -70) {
								battle.enemyStats[0][0] = 1;
								battle.enemyStats[0][5] = 2;
							} else {
								battle.maybeAssignHelper(0, false);
							}
						} else if (battle.slotOrder[battle.activeSlot] == 1) {
							if (counter < -35) {
								if (battle.anyEnemyReady(0)) {
									battle.maybeAssignHelper(0, false);
								} else {
									battle.enemyStats[0][0] = 1;
									battle.enemyStats[0][5] = 3;
								}
							} else if (counter > -35) {
								battle.enemyStats[0][0] = 1;
								battle.enemyStats[0][5] = 2;
							} else {
								battle.maybeAssignHelper(0, false);
							}
						}
					}
				}
			}
				break;
			case 1:
			{
				// Walking. In screen state 104 with member 0 active, lastAction and roundLimit are
				// cleared unless saveSlot is 1 or 3.
				if (battle.screenState == 104 && battle.activeSlot == 0) {
					if (battle.saveSlot != 1 && battle.saveSlot != 3) {
						battle.lastAction = 0;
						battle.roundLimit = 0;
					}
				}
				battle.enemyStats[0][3] = 0;
				// Direction 2 steps 6 toward lower positions; when member 0 is itself active the
				// step goes through processTurn(6) instead of changing column 2. Direction 3 steps
				// 6 the other way, but only while anyEnemyReady(0) is false.
				if (battle.enemyStats[0][5] == 2) {
					if (battle.activeSlot == 0) {
						battle.processTurn(6);
					} else {
						battle.enemyStats[0][2] -= 6;
					}
				} else if (battle.enemyStats[0][5] == 3) {
					if (!battle.anyEnemyReady(0)) {
						if (battle.activeSlot == 0) {
							battle.processTurn(-6);
						} else {
							battle.enemyStats[0][2] += 6;
						}
					}
				}
				battle.enemyStats[0][4]++;
				if (battle.activeSlot != 0) {
					counter = battle.enemyStats[0][2] - battle.enemyStats[battle.activeSlot][2];
					// snap to the slot position when close enough
					if (battle.slotOrder[0] == 0) {
						if (battle.slotOrder[battle.activeSlot] == 1) {
							if (counter > 29 && counter < 41)
								battle.enemyStats[0][2] = 60;
						} else if (battle.slotOrder[battle.activeSlot] == 2 && counter > 64
								&& counter < 76) {
							battle.enemyStats[0][2] = 60;
						}
					} else if (battle.slotOrder[0] == 1) {
						if (battle.slotOrder[battle.activeSlot] == 0) {
							if (counter > -41 && counter < -29)
								battle.enemyStats[0][2] = 25;
						} else if (battle.slotOrder[battle.activeSlot] == 2 && counter > 29
								&& counter < 41) {
							battle.enemyStats[0][2] = 25;
						}
					} else if (battle.slotOrder[0] == 2) {
						if (battle.slotOrder[battle.activeSlot] == 0) {
							if (counter > -76 && counter < -64)
								battle.enemyStats[0][2] = -10;
						} else if (battle.slotOrder[battle.activeSlot] == 1 && counter > -41
								&& counter < -29) {
							battle.enemyStats[0][2] = -10;
						}
					}
					// Reaching that spot, by snapping or by stepping onto it, ends the walk at
					// once.
					if (battle.enemyStats[0][2] == 60 - 35 * battle.slotOrder[0]) {
						battle.enemyStats[0][4] = 0;
						battle.enemyStats[0][0] = 0;
					}
				}
				// Otherwise the walk always ends on its fourth frame.
				if (battle.enemyStats[0][4] == 4) {
					battle.enemyStats[0][4] = 0;
					battle.enemyStats[0][0] = 0;
				}
				// Even counters show frame 2 and odd ones the counter itself, so counters 1, 2 and
				// 3 show frames 1, 2 and 3, and the counter reset to 0 on the fourth frame shows
				// 2.
				if (battle.enemyStats[0][4] % 2 == 0) {
					battle.enemyStats[0][1] = 2;
				} else {
					battle.enemyStats[0][1] = battle.enemyStats[0][4];
				}
			}
				break;
			case 2:
			{
				// State 2 has two phases chosen by itemSlot. With itemSlot 2 it steps 4 a frame,
				// with the same direction rules as state 1, and after 3 frames clears itemSlot,
				// returns to state 0 and sets partyAlive[0].
				battle.partyHp[0][0] = 0;
				if (battle.itemSlot == 2) {
					battle.enemyStats[0][1] = 0;
					battle.enemyStats[0][3] = -7;
					if (battle.enemyStats[0][5] == 2) {
						if (battle.activeSlot == 0) {
							battle.processTurn(4);
						} else {
							battle.enemyStats[0][2] -= 4;
						}
					} else if (battle.enemyStats[0][5] == 3) {
						if (!battle.anyEnemyReady(0)) {
							if (battle.activeSlot == 0) {
								battle.processTurn(-4);
							} else {
								battle.enemyStats[0][2] += 4;
							}
						}
					}
					battle.enemyStats[0][4]++;
					if (battle.enemyStats[0][4] == 3) {
						battle.itemSlot = 0;
						battle.enemyStats[0][4] = 0;
						battle.enemyStats[0][0] = 0;
						battle.partyAlive[0] = true;
					}
				} else {
					// Otherwise it steps 15 a frame, alternating frames 7 and 8 for direction 2 or
					// 5 and 6 for direction 3, and flips fleeing every frame. This phase never
					// leaves state 2 itself: while member 0 is active it repeats, and when another
					// slot is active it sets itemSlot to 2 so the next frame runs the slower
					// phase.
					battle.enemyStats[0][3] = 0;
					if (battle.enemyStats[0][5] == 2) {
						if (battle.activeSlot == 0) {
							battle.processTurn(15);
						} else {
							battle.enemyStats[0][2] -= 15;
						}
						if (battle.enemyStats[0][1] == 7)
							battle.enemyStats[0][1] = 8;
						else
							battle.enemyStats[0][1] = 7;
					} else if (battle.enemyStats[0][5] == 3) {
						if (!battle.anyEnemyReady(0)) {
							if (battle.activeSlot == 0) {
								battle.processTurn(-15);
							} else {
								battle.enemyStats[0][2] += 15;
							}
						}
						if (battle.enemyStats[0][1] == 5)
							battle.enemyStats[0][1] = 6;
						else
							battle.enemyStats[0][1] = 5;
					}
					if (battle.fleeing) {
						battle.fleeing = false;
					} else {
						battle.fleeing = true;
					}
					if (battle.activeSlot != 0) {
						battle.itemSlot = 2;
						battle.partyAlive[0] = false;
					}
				}
			}
				break;
			case 3:
			{
				// Action sequences: column 6 picks one and column 4 counts its frames from 1. A
				// sequence sets the frame, column 3 and the partyDamage, partyTarget and partyHp
				// values frame by frame, calls applySkillEffect on its hit frames, and on its last
				// frame returns to state 0 and clears column 6. A column 6 value without a case
				// only advances the counter.
				battle.enemyStats[0][4]++;
				switch (battle.enemyStats[0][6]) {
					case 0:
					{
						// Sequence 0: frames 1 to 5 step 8 toward higher positions while
						// anyEnemyReady(0) is false, frame 3 hits every enemy within 8 with skill
						// type 0, and frame 7 ends it. Column 3 moves by -30, +10 and +20, so it
						// is back at 0 before the reset.
						if (battle.enemyStats[0][4] == 1) {
							if (!battle.anyEnemyReady(0)) {
								if (battle.activeSlot == 0) {
									battle.processTurn(-8);
								} else {
									battle.enemyStats[0][2] += 8;
								}
							}
							battle.partyHp[0][0] = 20;
							battle.partyHp[0][1] = 0;
							battle.partyHp[0][2] = 0;
							battle.enemyStats[0][1] = 18;
							battle.enemyStats[0][3] = 0;
						} else if (battle.enemyStats[0][4] == 2) {
							if (!battle.anyEnemyReady(0)) {
								if (battle.activeSlot == 0) {
									battle.processTurn(-8);
								} else {
									battle.enemyStats[0][2] += 8;
								}
							}
							battle.partyHp[0][0] = 21;
							battle.partyHp[0][1] = -17;
							battle.partyHp[0][2] = 0;
							battle.enemyStats[0][1] = 19;
							battle.enemyStats[0][3] -= 30;
							battle.partyDamage[0] = 6;
							battle.partyDamage[1] = -14;
							battle.partyDamage[2] = -8;
						} else if (battle.enemyStats[0][4] == 3) {
							if (!battle.anyEnemyReady(0)) {
								if (battle.activeSlot == 0) {
									battle.processTurn(-8);
								} else {
									battle.enemyStats[0][2] += 8;
								}
							}
							battle.partyHp[0][0] = 22;
							battle.partyHp[0][1] = -35;
							battle.partyHp[0][2] = 0;
							battle.enemyStats[0][1] = 20;
							battle.partyDamage[0] = 7;
							battle.partyDamage[1] = 6;
							battle.partyDamage[2] = 5;
							battle.partyTarget[0] = 5;
							battle.partyTarget[1] = 16;
							battle.partyTarget[2] = 3;
							applySkillEffect(0, 0, 8, 0, 0);
						} else if (battle.enemyStats[0][4] == 4) {
							if (!battle.anyEnemyReady(0)) {
								if (battle.activeSlot == 0) {
									battle.processTurn(-8);
								} else {
									battle.enemyStats[0][2] += 8;
								}
							}
							battle.enemyStats[0][1] = 20;
							battle.enemyStats[0][3] += 10;
							battle.partyDamage[0] = 7;
							battle.partyDamage[1] = 6;
							battle.partyDamage[2] = 5;
						} else if (battle.enemyStats[0][4] == 5
								|| battle.enemyStats[0][4] == 6) {
							battle.enemyStats[0][1] = 18;
							if (battle.enemyStats[0][4] == 5) {
								if (!battle.anyEnemyReady(0)) {
									if (battle.activeSlot == 0) {
										battle.processTurn(-8);
									} else {
										battle.enemyStats[0][2] += 8;
									}
								}
								battle.enemyStats[0][3] += 20;
							}
						} else if (battle.enemyStats[0][4] == 7) {
							battle.enemyStats[0][0] = 0;
							battle.enemyStats[0][1] = 0;
							battle.enemyStats[0][3] = -7;
							battle.enemyStats[0][4] = 0;
							battle.enemyStats[0][6] = 0;
							battle.partyAlive[0] = true;
						}
					}
						break;
					case 1:
					{
						// Sequence 1: two steps of 2 without the anyEnemyReady check, a hit within
						// 3 on frame 1, partyAlive[0] set on frame 2 and the end on frame 6, which
						// also clears lastAction and roundLimit in screen state 104 when member 0
						// is active.
						if (battle.enemyStats[0][4] == 1) {
							if (battle.activeSlot == 0) {
								battle.processTurn(-2);
							} else {
								battle.enemyStats[0][2] += 2;
							}
							battle.enemyStats[0][1] = 14;
							battle.enemyStats[0][3] = 0;
							battle.partyDamage[0] = 0;
							battle.partyDamage[1] = 14;
							battle.partyDamage[2] = -13;
							battle.partyTarget[0] = 0;
							battle.partyTarget[1] = 14;
							battle.partyTarget[2] = -23;
							applySkillEffect(0, 0, 3, 0, 0);
						} else if (battle.enemyStats[0][4] == 2) {
							if (battle.activeSlot == 0) {
								battle.processTurn(-2);
							} else {
								battle.enemyStats[0][2] += 2;
							}
							battle.enemyStats[0][1] = 13;
							battle.partyDamage[0] = 1;
							battle.partyDamage[1] = -22;
							battle.partyDamage[2] = -4;
							battle.partyTarget[0] = 1;
							battle.partyTarget[1] = 12;
							battle.partyTarget[2] = -5;
							battle.partyAlive[0] = true;
						} else if (battle.enemyStats[0][4] == 3
								|| battle.enemyStats[0][4] == 4
								|| battle.enemyStats[0][4] == 5
								|| battle.enemyStats[0][4] == 6) {
							battle.enemyStats[0][1] = 13;
							battle.partyDamage[0] = 1;
							battle.partyDamage[1] = -22;
							battle.partyDamage[2] = -4;
							if (battle.enemyStats[0][4] == 6) {
								battle.enemyStats[0][4] = 0;
								battle.enemyStats[0][0] = 0;
								battle.enemyStats[0][6] = 0;
								if (battle.screenState == 104 && battle.activeSlot == 0) {
									battle.lastAction = 0;
									battle.roundLimit = 0;
								}
							}
						}
					}
						break;
					case 2:
					{
						// Sequence 2 hits within 5 on frame 1 and ends on frame 7; its values are
						// written again on frames 3 to 6 because the reset at the top of the
						// method would otherwise clear partyDamage[0].
						if (battle.enemyStats[0][4] == 1) {
							if (battle.activeSlot == 0) {
								battle.processTurn(-2);
							} else {
								battle.enemyStats[0][2] += 2;
							}
							battle.enemyStats[0][1] = 14;
							battle.partyDamage[0] = 2;
							battle.partyDamage[1] = 17;
							battle.partyDamage[2] = -2;
							battle.partyTarget[0] = 2;
							battle.partyTarget[1] = 16;
							battle.partyTarget[2] = 6;
							applySkillEffect(0, 0, 5, 0, 0);
						} else if (battle.enemyStats[0][4] == 2) {
							if (battle.activeSlot == 0) {
								battle.processTurn(-2);
							} else {
								battle.enemyStats[0][2] += 2;
							}
							battle.enemyStats[0][1] = 15;
							battle.partyDamage[0] = 3;
							battle.partyDamage[1] = -7;
							battle.partyDamage[2] = -29;
							battle.partyTarget[0] = 3;
							battle.partyTarget[1] = 18;
							battle.partyTarget[2] = -17;
							battle.partyAlive[0] = true;
						} else if (battle.enemyStats[0][4] == 3
								|| battle.enemyStats[0][4] == 4
								|| battle.enemyStats[0][4] == 5
								|| battle.enemyStats[0][4] == 6) {
							battle.enemyStats[0][1] = 15;
							battle.partyDamage[0] = 3;
							battle.partyDamage[1] = -7;
							battle.partyDamage[2] = -29;
						} else if (battle.enemyStats[0][4] == 7) {
							battle.enemyStats[0][4] = 0;
							battle.enemyStats[0][0] = 0;
							battle.enemyStats[0][1] = 0;
							battle.enemyStats[0][3] = -7;
							battle.enemyStats[0][4] = 0;
							battle.enemyStats[0][6] = 0;
							if (battle.screenState == 104 && battle.activeSlot == 0) {
								battle.lastAction = 0;
								battle.roundLimit = 0;
							}
						}
					}
						break;
					case 3:
					{
						// Sequence 3 moves only on frame 2, hits within 15 there, keeps
						// partyLevel[0] at 7 through frame 5 and ends on frame 6.
						if (battle.enemyStats[0][4] == 1) {
							battle.enemyStats[0][1] = 16;
							battle.enemyStats[0][3] = 0;
							battle.partyDamage[0] = 4;
							battle.partyDamage[1] = -26;
							battle.partyDamage[2] = -28;
						} else if (battle.enemyStats[0][4] == 2) {
							if (battle.activeSlot == 0) {
								battle.processTurn(-2);
							} else {
								battle.enemyStats[0][2] += 2;
							}
							battle.enemyStats[0][1] = 17;
							battle.partyLevel[0] = 7;
							battle.partyDamage[0] = 5;
							battle.partyDamage[1] = -3;
							battle.partyDamage[2] = 8;
							battle.partyTarget[0] = 4;
							battle.partyTarget[1] = 24;
							battle.partyTarget[2] = 8;
							applySkillEffect(0, 0, 15, 0, 0);
							battle.partyAlive[0] = true;
						} else if (battle.enemyStats[0][4] == 3) {
							battle.enemyStats[0][1] = 17;
							battle.partyLevel[0] = 7;
							battle.partyDamage[0] = 5;
							battle.partyDamage[1] = -3;
							battle.partyDamage[2] = 8;
						} else if (battle.enemyStats[0][4] == 4
								|| battle.enemyStats[0][4] == 5) {
							battle.enemyStats[0][1] = 17;
							battle.partyLevel[0] = 7;
							battle.partyDamage[0] = 5;
							battle.partyDamage[1] = -3;
							battle.partyDamage[2] = 8;
						} else if (battle.enemyStats[0][4] == 6) {
							battle.enemyStats[0][4] = 0;
							battle.enemyStats[0][0] = 0;
							battle.enemyStats[0][1] = 0;
							battle.enemyStats[0][3] = -7;
							battle.enemyStats[0][6] = 0;
							if (battle.screenState == 104 && battle.activeSlot == 0) {
								battle.lastAction = 0;
								battle.roundLimit = 0;
							}
						}
					}
						break;
					case 4:
					{
						// Sequence 4 hits twice, within 5 on frames 2 and 3, each after a step of
						// 4, so a target in range on both frames is rolled twice; partyAlive[0] is
						// set on the first. Frame 7 ends it without touching lastAction.
						if (battle.enemyStats[0][4] == 1) {
							if (battle.activeSlot == 0) {
								battle.processTurn(-4);
							} else {
								battle.enemyStats[0][2] += 4;
							}
							battle.enemyStats[0][1] = 6;
							battle.enemyStats[0][3] = 0;
						} else if (battle.enemyStats[0][4] == 2
								|| battle.enemyStats[0][4] == 3) {
							battle.enemyStats[0][1] = 24;
							battle.enemyStats[0][3] = 0;
							battle.partyLevel[0] = 7;
							if (battle.activeSlot == 0) {
								battle.processTurn(-4);
							} else {
								battle.enemyStats[0][2] += 4;
							}
							applySkillEffect(0, 0, 5, 0, 0);
							if (battle.enemyStats[0][4] == 2) {
								battle.partyAlive[0] = true;
							}
						} else if (battle.enemyStats[0][4] == 4
								|| battle.enemyStats[0][4] == 5
								|| battle.enemyStats[0][4] == 6) {
							battle.enemyStats[0][1] = 18;
						} else if (battle.enemyStats[0][4] == 7) {
							battle.enemyStats[0][0] = 0;
							battle.enemyStats[0][4] = 0;
							battle.enemyStats[0][1] = 0;
							battle.enemyStats[0][3] = -7;
							battle.enemyStats[0][6] = 0;
						}
					}
						break;
					case 5:
					{
						// Sequence 5 plays fire.wav on frame 1 and on frame 3 launches the party
						// projectile 8 ahead of member 0 with kind 0, but only when none is flying
						// (partyActive[0] is 0); updateFrame moves it in the same frame, right
						// after this method returns. Frame 5 ends the sequence.
						if (battle.enemyStats[0][4] == 1) {
							battle.playSound("/sound/fire.wav", false, 1);
							battle.enemyStats[0][1] = 16;
							battle.enemyStats[0][3] = 0;
							battle.partyDamage[0] = 4;
							battle.partyDamage[1] = -26;
							battle.partyDamage[2] = -28;
						} else if (battle.enemyStats[0][4] == 2
								|| battle.enemyStats[0][4] == 3
								|| battle.enemyStats[0][4] == 4) {
							battle.enemyStats[0][1] = 17;
							battle.partyLevel[0] = 7;
							battle.partyDamage[0] = 5;
							battle.partyDamage[1] = -3;
							battle.partyDamage[2] = 8;
							if (battle.enemyStats[0][4] == 2) {
								battle.partyTarget[0] = 4;
								battle.partyTarget[1] = 24;
								battle.partyTarget[2] = 8;
							} else if (battle.enemyStats[0][4] == 3) {
								if (battle.partyActive[0] == 0) {
									battle.partyMp[0][3] = 0;
									battle.partyMp[0][1] = battle.enemyStats[0][2] + 8;
									battle.partyActive[0] = 1;
									battle.partyStatus[0] = 0;
								}
							}
						} else if (battle.enemyStats[0][4] == 5) {
							battle.enemyStats[0][4] = 0;
							battle.enemyStats[0][0] = 0;
							battle.enemyStats[0][1] = 0;
							battle.enemyStats[0][3] = -7;
							battle.enemyStats[0][6] = 0;
							battle.partyAlive[0] = true;
							if (battle.screenState == 104 && battle.activeSlot == 0) {
								battle.lastAction = 0;
								battle.roundLimit = 0;
							}
						}
					}
						break;
					case 7:
					{
						// Sequence 7 works like sequence 5 without the sound, launching one frame
						// later (frame 4) from member 0's own position with kind 2, and with extra
						// partyHp values on frames 2 and 3.
						if (battle.enemyStats[0][4] == 1) {
							battle.enemyStats[0][1] = 16;
							battle.enemyStats[0][3] = 0;
							battle.partyDamage[0] = 4;
							battle.partyDamage[1] = -26;
							battle.partyDamage[2] = -28;
						} else if (battle.enemyStats[0][4] == 2
								|| battle.enemyStats[0][4] == 3
								|| battle.enemyStats[0][4] == 4) {
							battle.enemyStats[0][1] = 17;
							battle.partyLevel[0] = 7;
							battle.partyDamage[0] = 5;
							battle.partyDamage[1] = -3;
							battle.partyDamage[2] = 8;
							if (battle.enemyStats[0][4] == 2) {
								battle.partyTarget[0] = 4;
								battle.partyTarget[1] = 24;
								battle.partyTarget[2] = 8;
								battle.partyHp[0][0] = 2;
								battle.partyHp[0][1] = 5;
								battle.partyHp[0][2] = -8;
							} else if (battle.enemyStats[0][4] == 3) {
								battle.partyHp[0][0] = 3;
								battle.partyHp[0][1] = 9;
								battle.partyHp[0][2] = -4;
							} else if (battle.enemyStats[0][4] == 4) {
								if (battle.partyActive[0] == 0) {
									battle.partyMp[0][3] = 0;
									battle.partyMp[0][1] = battle.enemyStats[0][2];
									battle.partyActive[0] = 1;
									battle.partyStatus[0] = 2;
								}
							}
						} else if (battle.enemyStats[0][4] == 5) {
							battle.enemyStats[0][4] = 0;
							battle.enemyStats[0][0] = 0;
							battle.enemyStats[0][1] = 0;
							battle.enemyStats[0][3] = -7;
							battle.enemyStats[0][6] = 0;
							battle.partyAlive[0] = true;
						}
					}
						break;
					case 9:
					{
						// Sequence 9 steps 2 on frames 1 and 2, hits within 10 with skill type 1
						// on frame 2, which applySkillEffect stores in column 7 of each enemy hit,
						// holds frame 18 on frames 4 to 7 and ends on frame 8.
						if (battle.enemyStats[0][4] == 1) {
							if (battle.activeSlot == 0) {
								battle.processTurn(-2);
							} else {
								battle.enemyStats[0][2] += 2;
							}
							battle.enemyStats[0][1] = 21;
							battle.enemyStats[0][3] = 0;
							battle.partyDamage[0] = 8;
							battle.partyDamage[1] = 16;
							battle.partyDamage[2] = -6;
							battle.partyTarget[0] = 6;
							battle.partyTarget[1] = 15;
							battle.partyTarget[2] = 3;
						} else if (battle.enemyStats[0][4] == 2) {
							if (battle.activeSlot == 0) {
								battle.processTurn(-2);
							} else {
								battle.enemyStats[0][2] += 2;
							}
							battle.enemyStats[0][1] = 21;
							battle.partyDamage[0] = 9;
							battle.partyDamage[1] = 5;
							battle.partyDamage[2] = -34;
							battle.partyTarget[0] = 7;
							battle.partyTarget[1] = 27;
							battle.partyTarget[2] = -4;
							applySkillEffect(0, 0, 10, 1, 0);
						} else if (battle.enemyStats[0][4] == 3) {
							battle.enemyStats[0][1] = 22;
							battle.partyDamage[0] = 10;
							battle.partyDamage[1] = -29;
							battle.partyDamage[2] = -18;
							battle.partyTarget[0] = 8;
							battle.partyTarget[1] = -1;
							battle.partyTarget[2] = -28;
						} else if (battle.enemyStats[0][4] >= 4
								&& battle.enemyStats[0][4] <= 7) {
							battle.enemyStats[0][1] = 18;
							if (battle.enemyStats[0][4] == 4) {
								battle.partyTarget[0] = 9;
								battle.partyTarget[1] = -16;
								battle.partyTarget[2] = -2;
								battle.partyAlive[0] = true;
							}
						} else if (battle.enemyStats[0][4] == 8) {
							battle.enemyStats[0][4] = 0;
							battle.enemyStats[0][0] = 0;
							battle.enemyStats[0][1] = 0;
							battle.enemyStats[0][3] = -7;
							battle.enemyStats[0][6] = 0;
							if (battle.screenState == 104 && battle.activeSlot == 0) {
								battle.lastAction = 0;
								battle.roundLimit = 0;
							}
						}
					}
						break;
					case 10:
					{
						// Sequence 10 steps 8 on frames 1 to 5 while anyEnemyReady(0) is false,
						// hits within 12 with skill type 2 on frame 4 and ends on frame 8, setting
						// partyAlive[0] only then.
						if (battle.enemyStats[0][4] == 1) {
							if (!battle.anyEnemyReady(0)) {
								if (battle.activeSlot == 0) {
									battle.processTurn(-8);
								} else {
									battle.enemyStats[0][2] += 8;
								}
							}
							battle.enemyStats[0][1] = 21;
							battle.enemyStats[0][3] = 0;
							battle.partyDamage[0] = 2;
							battle.partyDamage[1] = 20;
							battle.partyDamage[2] = -5;
						} else if (battle.enemyStats[0][4] == 2) {
							if (!battle.anyEnemyReady(0)) {
								if (battle.activeSlot == 0) {
									battle.processTurn(-8);
								} else {
									battle.enemyStats[0][2] += 8;
								}
							}
							battle.enemyStats[0][1] = 22;
							battle.partyDamage[0] = 13;
							battle.partyDamage[1] = -30;
							battle.partyDamage[2] = -16;
						} else if (battle.enemyStats[0][4] == 3
								|| battle.enemyStats[0][4] == 4
								|| battle.enemyStats[0][4] == 5) {
							if (!battle.anyEnemyReady(0)) {
								if (battle.activeSlot == 0) {
									battle.processTurn(-8);
								} else {
									battle.enemyStats[0][2] += 8;
								}
							}
							battle.enemyStats[0][1] = 6;
							battle.partyLevel[0] = 8;
							battle.partyDamage[0] = 14;
							battle.partyDamage[1] = 21;
							battle.partyDamage[2] = -16;
							if (battle.enemyStats[0][4] == 3) {
								battle.partyHp[0][0] = 20;
								battle.partyHp[0][1] = -10;
								battle.partyHp[0][2] = 0;
								battle.partyTarget[0] = 11;
								battle.partyTarget[1] = 34;
								battle.partyTarget[2] = 16;
							} else if (battle.enemyStats[0][4] == 4) {
								battle.partyHp[0][0] = 21;
								battle.partyHp[0][1] = -23;
								battle.partyHp[0][2] = 0;
								battle.partyTarget[0] = 12;
								battle.partyTarget[1] = 27;
								battle.partyTarget[2] = -8;
								applySkillEffect(0, 0, 12, 2, 0);
							} else if (battle.enemyStats[0][4] == 5) {
								battle.partyHp[0][0] = 22;
								battle.partyHp[0][1] = -33;
								battle.partyHp[0][2] = 0;
							}
						} else if (battle.enemyStats[0][4] == 6
								|| battle.enemyStats[0][4] == 7) {
							battle.enemyStats[0][1] = 18;
						} else if (battle.enemyStats[0][4] == 8) {
							battle.enemyStats[0][0] = 0;
							battle.enemyStats[0][1] = 0;
							battle.enemyStats[0][3] = -7;
							battle.enemyStats[0][4] = 0;
							battle.enemyStats[0][6] = 0;
							battle.partyAlive[0] = true;
						}
					}
						break;
				}
			}
				break;
			case 4:
			{
				// Reaction after applyAttack sets state 4: for 3 frames member 0 is pushed 2
				// toward lower positions with frame 9, then frame 4 resets it, including column 7,
				// where applyDamage stored the damage taken.
				battle.enemyStats[0][3] = 0;
				battle.enemyStats[0][4]++;
				if (battle.enemyStats[0][4] < 4) {
					battle.enemyStats[0][1] = 9;
					if (battle.activeSlot == 0) {
						battle.processTurn(2);
					} else {
						battle.enemyStats[0][2] -= 2;
					}
					if (battle.enemyStats[0][4] == 2) {
						battle.partyHp[0][0] = 0;
						battle.partyHp[0][1] = 5;
						battle.partyHp[0][2] = -18;
					} else if (battle.enemyStats[0][4] == 3) {
						battle.partyHp[0][0] = 1;
						battle.partyHp[0][1] = 8;
						battle.partyHp[0][2] = -11;
					}
				} else {
					battle.enemyStats[0][7] = 0;
					battle.enemyStats[0][0] = 0;
					battle.enemyStats[0][1] = 0;
					battle.enemyStats[0][3] = -7;
					battle.enemyStats[0][4] = 0;
					battle.enemyStats[0][6] = 0;
					battle.partyAlive[0] = true;
				}
			}
				break;
			case 5:
			{
				// Reaction after applyAttack sets state 5: the same 3-frame push with frame 23,
				// partyHp[0][0] counting 11, 12 and 13 from the frame counter, and a reset on
				// frame 4.
				battle.enemyStats[0][3] = 0;
				battle.enemyStats[0][4]++;
				if (battle.enemyStats[0][4] < 4) {
					battle.enemyStats[0][1] = 23;
					if (battle.activeSlot == 0) {
						battle.processTurn(2);
					} else {
						battle.enemyStats[0][2] -= 2;
					}
					battle.partyDamage[0] = 11;
					battle.partyDamage[1] = 0;
					battle.partyDamage[2] = -15;
					battle.partyHp[0][0] = 10 + battle.enemyStats[0][4];
				} else {
					battle.enemyStats[0][0] = 0;
					battle.enemyStats[0][1] = 0;
					battle.enemyStats[0][3] = -7;
					battle.enemyStats[0][4] = 0;
					battle.enemyStats[0][6] = 0;
					battle.partyAlive[0] = true;
				}
			}
				break;
			case 6:
			{
				// Fall after hit points reached zero: column 2 drops by 10, 10, 10, 10, 5, 5, 3
				// and 3 (56 in all) while column 3 moves -10, -10, +10, +10, +5, +5, -3 and is
				// then set to 0; frame 8 moves to state 7.
				battle.enemyStats[0][4]++;
				if (battle.enemyStats[0][4] == 1) {
					battle.enemyStats[0][1] = 10;
					battle.enemyStats[0][2] -= 10;
					battle.enemyStats[0][3] -= 10;
				} else if (battle.enemyStats[0][4] == 2) {
					battle.enemyStats[0][1] = 10;
					battle.enemyStats[0][2] -= 10;
					battle.enemyStats[0][3] -= 10;
				} else if (battle.enemyStats[0][4] == 3) {
					battle.enemyStats[0][1] = 10;
					battle.enemyStats[0][2] -= 10;
					battle.enemyStats[0][3] += 10;
				} else if (battle.enemyStats[0][4] == 4) {
					battle.enemyStats[0][1] = 10;
					battle.enemyStats[0][2] -= 10;
					battle.enemyStats[0][3] += 10;
				} else if (battle.enemyStats[0][4] == 5) {
					battle.enemyStats[0][1] = 10;
					battle.enemyStats[0][2] -= 5;
					battle.enemyStats[0][3] += 5;
				} else if (battle.enemyStats[0][4] == 6) {
					battle.enemyStats[0][1] = 11;
					battle.enemyStats[0][2] -= 5;
					battle.enemyStats[0][3] += 5;
				} else if (battle.enemyStats[0][4] == 7) {
					battle.enemyStats[0][1] = 10;
					battle.enemyStats[0][2] -= 3;
					battle.enemyStats[0][3] -= 3;
				} else if (battle.enemyStats[0][4] == 8) {
					battle.enemyStats[0][1] = 11;
					battle.enemyStats[0][2] -= 3;
					battle.enemyStats[0][3] = 0;
					battle.enemyStats[0][0] = 7;
					battle.enemyStats[0][4] = 0;
					battle.partyAlive[0] = true;
				}
			}
				break;
			case 7:
			{
				// Down: only the frame is set; nothing in this method leaves state 7, and
				// updateFrame counts the member as out.
				battle.enemyStats[0][1] = 11;
			}
				break;
			case 8:
			{
				// Reaction to a mode 2 hit from applyAttack: held for 6 frames without movement,
				// then reset like the other reactions.
				battle.enemyStats[0][4]++;
				if (battle.enemyStats[0][4] >= 6) {
					battle.enemyStats[0][0] = 0;
					battle.enemyStats[0][1] = 0;
					battle.enemyStats[0][3] = -7;
					battle.enemyStats[0][4] = 0;
					battle.enemyStats[0][6] = 0;
					battle.partyAlive[0] = true;
				}
			}
				break;
			case 9:
			{
				// Like state 5 without the push; while member 0 is in state 9, rollHit turns enemy
				// attacks on it into misses before any damage is applied.
				battle.enemyStats[0][3] = 0;
				battle.enemyStats[0][4]++;
				if (battle.enemyStats[0][4] < 4) {
					battle.enemyStats[0][1] = 23;
					battle.partyDamage[0] = 11;
					battle.partyDamage[1] = 0;
					battle.partyDamage[2] = -15;
				} else {
					battle.enemyStats[0][0] = 0;
					battle.enemyStats[0][1] = 0;
					battle.enemyStats[0][3] = -7;
					battle.enemyStats[0][4] = 0;
					battle.enemyStats[0][6] = 0;
					battle.partyAlive[0] = true;
				}
			}
				break;
		}
	}

	// ///////////////////////////////////////////////////////
	// INCREMENT COUNTER
	// ///////////////////////////////////////////////////////
	void incrementCounter(int status) {
		// The counter counts up every frame while nonzero. The party projectile (kind status in
		// image [0]) flies 15 per frame towards the enemies, the twin of updateUnitAction: it
		// expires after roundCounter frames or hits the first standing enemy within 5 pixels as a
		// single-target skill.
		battle.partyActive[0]++;
		// The kind is copied every frame from partyStatus[0], which sequence 5 or 7 set at launch.
		battle.partyMp[0][0] = status;
		battle.partyMp[0][1] += 15;
		// partyActive[0] is 1 at launch, so with roundCounter at 10, for example, the projectile
		// is tested at counter values 2 to 9 and removed on the frame the counter reaches 10.
		if (battle.partyActive[0] >= battle.roundCounter) {
			battle.partyMp[0][1] = 0;
			battle.partyActive[0] = 0;
		} else {
			for (int i = 0; i < battle.enemies.length; i++) {
				// The test is one-sided: any enemy not in state 7 or 10 whose position minus the
				// projectile front (column 1 plus column 3) is 5 or less counts, including one
				// already passed, and enemies are tried in array order; e.g. an enemy at 100 is
				// hit once the front reaches 95.
				if (battle.enemies[i] != null && battle.enemies[i].values[0] != 7
						&& battle.enemies[i].values[0] != 10
						&& battle.enemies[i].values[2] - (battle.partyMp[0][1] + battle.partyMp[0][3]) <= 5) {
					// The hit uses skill type 3 with member 0 and power 0; the range argument is
					// not read in that branch.
					applySkillEffect(0, i, 0, 3, 0);
					// The projectile is cleared at once, so it hits at most one enemy.
					battle.partyMp[0][1] = 0;
					battle.partyActive[0] = 0;
					break;
				}
			}
		}
	}

	// ///////////////////////////////////////////////////////
	// UPDATE UNIT ACTION
	// ///////////////////////////////////////////////////////
	void updateUnitAction(Avatar unit, int enemyIndex, int action) {
		Object obj = null;
		// When GameCanvas.verifyKeyFive() returns true the projectile neither moves nor ages this
		// frame.
		if (GameCanvas.verifyKeyFive())
			return;
		// unit.counter is the projectile's age; the attack frames in updateUnitAnimation set it to
		// 1 at launch, and 0 means no projectile.
		unit.counter++;
		// action is the unit's effectId, which the launch code sets to 6 or 7. Actions 0 to 6 use
		// image 14, power 6 and offset[2] -17; action 7 uses image 15, power 7 and offset[2] 0.
		// Power reaches calcDamage as the attack type, where 6 adds 10 and 7 adds 15 to the damage
		// percentage.
		switch (action) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			{
				unit.offset[0] = 14;
				// The projectile moves 15 a frame toward lower positions, the party side.
				unit.offset[1] -= 15;
				unit.offset[2] = -17;
				// It expires once its age reaches battle.roundCounter.
				if (unit.counter >= battle.roundCounter) {
					unit.offset[1] = 0;
					unit.counter = 0;
				} else {
					// Members are tried in on-screen slot order through slotIndex; the first
					// joined member not in state 6 or 7 whose position minus the projectile front
					// is -5 or more is hit, which includes members the front has already passed.
					for (int i = 0; i < 3; i++) {
						if (GameData.partyJoined[battle.slotIndex[i]] != 0
								&& battle.enemyStats[battle.slotIndex[i]][0] != 6
								&& battle.enemyStats[battle.slotIndex[i]][0] != 7
								&& (battle.enemyStats[battle.slotIndex[i]][2]
										- (unit.offset[1] + unit.offset[3])) >= -5) {
							// applyAttack in mode 0 hits only that member with power 6; range 3 is
							// not used in that mode.
							applyAttack(battle.slotIndex[i], enemyIndex, 3, 0, 6);
							unit.offset[1] = 0;
							unit.counter = 0;
							break;
						}
					}
				}
			}
				break;
			case 7:
			{
				unit.offset[0] = 15;
				unit.offset[1] -= 15;
				unit.offset[2] = 0;
				if (unit.counter >= battle.roundCounter) {
					unit.offset[1] = 0;
					unit.counter = 0;
				} else {
					for (int i = 0; i < 3; i++) {
						if (GameData.partyJoined[battle.slotIndex[i]] != 0
								&& battle.enemyStats[battle.slotIndex[i]][0] != 6
								&& battle.enemyStats[battle.slotIndex[i]][0] != 7
								&& (battle.enemyStats[battle.slotIndex[i]][2]
										- (unit.offset[1] + unit.offset[3])) >= -5) {
							// The same hit with power 7.
							applyAttack(battle.slotIndex[i], enemyIndex, 3, 0, 7);
							unit.offset[1] = 0;
							unit.counter = 0;
							break;
						}
					}
				}
			}
				break;
		}
	}

	/**
	 * Resets the per-frame draw values, then acts on the enemy state in values[0] and its kind in
	 * values[4], with values[5] counting frames inside a state. values[1] is the frame shown,
	 * values[3] and values[13] are offsets, and frames[0] keeps its reset value 99 unless a state
	 * sets an effect image.
	 */
	void updateUnitAnimation(Avatar unit, int enemyIndex) {
		unit.yShift = 0;
		unit.xShift = 0;
		unit.frames[0] = 99;
		unit.frames[1] = 0;
		unit.frames[2] = 0;
		// State 0 is idle, 1 and 2 walk, 3 attacks, 4 follows a missed party attack, 5 a hit, 7 a
		// defeat, and 10 marks removal for updateFrame. Skill type 5 sets state 6, which has no
		// case, so only the reset above applies to such an enemy.
		switch (unit.values[0]) {
			case 0:
			{
				// Idle poses by kind: kinds 2, 18, 19 and 20 cycle their frame or offset each
				// frame and the others hold a fixed pose.
				switch (unit.values[4]) {
					case 2:
					{
						if (unit.values[1] == 0) {
							unit.values[1] = 1;
							unit.values[3] = -39;
						} else {
							unit.values[1] = 0;
							unit.values[3] = -40;
						}
						unit.values[13] = -62;
					}
						break;
					case 3:
					{
						unit.values[1] = 0;
						unit.values[3] = 0;
						unit.values[13] = -27;
					}
						break;
					case 17:
					{
						unit.values[1] = 0;
						unit.values[3] = 0;
						unit.values[13] = -47;
					}
						break;
					case 18:
					{
						unit.values[1] = 1;
						unit.yShift = 7;
						if (unit.values[3] == -10)
							unit.values[3] = -11;
						else
							unit.values[3] = -10;
						unit.values[13] = -58;
					}
						break;
					case 19:
					{
						unit.values[1] = 0;
						// Column 3 cycles -6, -8, -7, -5 and back; any other value restarts at -6.
						if (unit.values[3] == -6)
							unit.values[3] = -8;
						else if (unit.values[3] == -8)
							unit.values[3] = -7;
						else if (unit.values[3] == -7)
							unit.values[3] = -5;
						else
							unit.values[3] = -6;
						unit.values[13] = -55;
					}
						break;
					case 20:
					{
						// values[1] cycles 0, 1, 2, with yShift -4 on 2; a value outside 0 to 2 is
						// left unchanged.
						if (unit.values[1] == 0)
							unit.values[1] = 1;
						else if (unit.values[1] == 1) {
							unit.values[1] = 2;
							unit.yShift = -4;
						} else if (unit.values[1] == 2)
							unit.values[1] = 0;
						unit.values[3] = 0;
						unit.values[13] = -50;
					}
						break;
					case 21:
					{
						unit.values[1] = 2;
						unit.values[3] = 0;
					}
						break;
					case 22:
					{
						unit.values[1] = 0;
						unit.values[3] = 0;
					}
						break;
				}
			}
				break;
			case 1:
			case 2:
			{
				// State 1 moves toward the party (lower positions) and state 2 away, 6 a frame for
				// kinds 17, 19 and 20 and 3 for the rest; the pose code below only animates.
				if (unit.values[0] == 1) {
					if (unit.values[4] == 17 || unit.values[4] == 19
							|| unit.values[4] == 20)
						unit.values[2] -= 6;
					else
						unit.values[2] -= 3;
				} else if (unit.values[0] == 2) {
					if (unit.values[4] == 17 || unit.values[4] == 19
							|| unit.values[4] == 20)
						unit.values[2] += 6;
					else
						unit.values[2] += 3;
				}
				switch (unit.values[4]) {
					case 2:
					{
						if (unit.values[1] == 0) {
							unit.values[1] = 1;
							unit.values[3] = -39;
						} else {
							unit.values[1] = 0;
							unit.values[3] = -40;
						}
						unit.values[13] = -62;
					}
						break;
					case 3:
					{
						if (unit.values[1] == 0)
							unit.values[1] = 1;
						else
							unit.values[1] = 0;
						unit.values[3] = 0;
						unit.values[13] = -27;
					}
						break;
					case 17:
					{
						unit.values[3] = 0;
						unit.values[13] = -47;
					}
						break;
					case 18:
					{
						// Alternates between frame 1 with offset -10 and frame 3 with offset 0;
						// yShift is 7 either way.
						if (unit.values[1] == 1) {
							unit.values[1] = 3;
							unit.yShift = 7;
							unit.values[3] = 0;
						} else {
							unit.values[1] = 1;
							unit.yShift = 7;
							unit.values[3] = -10;
						}
						unit.values[13] = -58;
					}
						break;
					case 19:
					{
						unit.values[1] = 0;
						unit.values[3] = -7;
						unit.values[13] = -55;
					}
						break;
					case 20:
					{
						if (unit.values[1] == 0)
							unit.values[1] = 1;
						else if (unit.values[1] == 1) {
							unit.values[1] = 2;
							unit.yShift = -4;
						} else if (unit.values[1] == 2)
							unit.values[1] = 0;
						unit.values[3] = 0;
						unit.values[13] = -50;
					}
						break;
				}
			}
				break;
			case 3:
			{
				// Attack sequences per kind, counted by values[5]; each ends by returning to state
				// 0 and clearing values[5].
				unit.values[5]++;
				switch (unit.values[4]) {
					case 2:
					{
						// Kind 2 lunges 12 a frame for 3 frames, hits party members within 3 of it
						// on frame 3 through applyAttack mode 1, and steps back 12 on frames 4 to
						// 6, ending where it started (-36 then +36).
						if (unit.values[5] == 1) {
							unit.values[1] = 2;
							unit.values[2] -= 12;
							unit.values[3] = -39;
							unit.values[13] = -62;
						} else if (unit.values[5] == 2) {
							unit.values[1] = 2;
							unit.values[2] -= 12;
							unit.values[3] = -29;
							unit.values[13] = -52;
						} else if (unit.values[5] == 3) {
							unit.values[1] = 2;
							unit.values[2] -= 12;
							unit.values[3] = -19;
							unit.values[13] = -42;
							applyAttack(0, enemyIndex, 3, 1, 0);
						} else if (unit.values[5] == 4) {
							unit.values[1] = 2;
							unit.values[2] += 12;
							unit.values[3] = -29;
							unit.values[13] = -52;
						} else if (unit.values[5] == 5) {
							unit.values[1] = 2;
							unit.values[2] += 12;
							unit.values[3] = -39;
							unit.values[13] = -62;
						} else if (unit.values[5] == 6) {
							unit.values[0] = 0;
							unit.values[2] += 12;
							unit.values[1] = 0;
							unit.values[5] = 0;
						}
					}
						break;
					case 3:
					{
						// Kind 3 advances 3 a frame for 4 frames (12 in all) without stepping back
						// and hits within 5 on frame 3; values[3] goes -5, -10, -5 and 0.
						if (unit.values[5] == 1) {
							unit.values[1] = 2;
							unit.values[2] -= 3;
							unit.values[3] = -5;
							unit.values[13] -= 5;
						} else if (unit.values[5] == 2) {
							unit.values[1] = 2;
							unit.values[2] -= 3;
							unit.values[3] -= 5;
							unit.values[13] -= 5;
						} else if (unit.values[5] == 3) {
							unit.values[1] = 2;
							unit.values[2] -= 3;
							unit.values[3] += 5;
							unit.values[13] += 5;
							applyAttack(0, enemyIndex, 5, 1, 0);
						} else if (unit.values[5] == 4) {
							unit.values[1] = 2;
							unit.values[2] -= 3;
							unit.values[3] += 5;
							unit.values[13] += 5;
						} else if (unit.values[5] == 5) {
							unit.values[0] = 0;
							unit.values[1] = 0;
							unit.values[5] = 0;
						}
					}
						break;
					case 17:
					{
						// Kind 17 launches a projectile with effect 6 from its own position on
						// frame 3 if none is flying (counter 0) and ends on frame 5; the
						// nextRandom(5) result is not used.
						unit.values[3] = 0;
						unit.values[13] = -47;
						if (unit.values[5] < 5) {
							unit.values[1] = 2;
							if (unit.values[5] == 3 && unit.counter == 0) {
								battle.save.nextRandom(5);
								unit.offset[3] = 0;
								unit.counter = 1;
								unit.offset[1] = unit.values[2];
								unit.effectId = 6;
							}
						} else {
							unit.values[0] = 0;
							unit.values[1] = 0;
							unit.values[5] = 0;
						}
					}
						break;
					case 18:
					{
						unit.values[13] = -58;
						// Kind 18 jumps: frame 2 moves 8 closer, hits within 10 and launches an
						// effect 6 projectile only when none is flying and nextRandom(5) returns
						// 1. Frame 4 ends in its idle pose (frame 1, offset -10, yShift 7).
						if (unit.values[5] == 1) {
							unit.values[1] = 4;
							unit.values[3] = -25;
							unit.yShift = 14;
						} else if (unit.values[5] == 2) {
							unit.values[1] = 5;
							unit.values[2] -= 8;
							unit.values[3] = 0;
							unit.yShift = -27;
							applyAttack(0, enemyIndex, 10, 1, 0);
							if (unit.counter == 0) {
								if (battle.save.nextRandom(5) == 1) {
									unit.offset[3] = 0;
									unit.offset[1] = unit.values[2];
									unit.counter = 1;
									unit.effectId = 6;
								}
							}
						} else if (unit.values[5] == 3) {
							unit.values[1] = 5;
							unit.values[3] = 0;
							unit.yShift = -27;
						} else if (unit.values[5] == 4) {
							unit.values[0] = 0;
							unit.values[1] = 1;
							unit.values[3] = -10;
							unit.values[5] = 0;
							unit.yShift = 7;
						}
					}
						break;
					case 19:
					{
						unit.values[13] = -55;
						// Kind 19 moves 2, 5, 2 and 2 toward the party and 2 back (9 net), hits
						// within 8 on frame 2 and launches an effect 7 projectile there if none is
						// flying.
						if (unit.values[5] == 1) {
							unit.values[1] = 3;
							unit.values[2] -= 2;
							unit.values[3] = -7;
						} else if (unit.values[5] == 2) {
							unit.values[1] = 4;
							unit.values[2] -= 5;
							unit.values[3] = -7;
							applyAttack(0, enemyIndex, 8, 1, 0);
							if (unit.counter == 0) {
								battle.save.nextRandom(6);
								unit.offset[3] = 0;
								unit.counter = 1;
								unit.offset[1] = unit.values[2];
								unit.effectId = 7;
								// A launch also summons: with two or fewer enemy slots filled, the
								// first empty slot gets a new Avatar built from 17 +
								// nextRandom(2), the slot index and level[0] + 20, placed 20
								// behind the caster. If that slot comes after the caster in the
								// array, updateFrame animates the new enemy in this same frame.
								int enemyCount = 0;
								for (int i = 0; i < battle.enemies.length; i++) {
									if (battle.enemies[i] != null)
										enemyCount++;
								}
								// add one more enemy while few are on the field
								if (enemyCount <= 2) {
									for (int k = 0; k < battle.enemies.length; k++) {
										if (battle.enemies[k] == null) {
											battle.enemies[k] = new Avatar(
													17 + battle.save.nextRandom(2), k,
													GameData.level[0] + 20);
											battle.enemies[k].values[2] = unit.values[2]
													+ 20;
											break;
										}
									}
								}
							}
						} else if (unit.values[5] == 3) {
							unit.values[1] = 4;
							unit.values[2] -= 2;
							unit.values[3] = -7;
						} else if (unit.values[5] == 4) {
							unit.values[1] = 4;
							unit.values[2] -= 2;
							unit.values[3] = -7;
						} else if (unit.values[5] == 5) {
							unit.values[0] = 0;
							unit.values[1] = 0;
							unit.values[2] += 2;
							unit.values[3] = -6;
							unit.values[5] = 0;
						}
					}
						break;
					case 20:
					{
						// Kind 20 keeps its idle frame cycle while attacking, launches an effect 7
						// projectile with the same summoning on frame 3 and ends on frame 5.
						unit.values[3] = 0;
						unit.values[13] = -50;
						if (unit.values[1] == 0)
							unit.values[1] = 1;
						else if (unit.values[1] == 1) {
							unit.values[1] = 2;
							unit.yShift = -4;
						} else if (unit.values[1] == 2)
							unit.values[1] = 0;
						if (unit.values[5] < 5) {
							if (unit.values[5] == 3 && unit.counter == 0) {
								battle.save.nextRandom(7);
								unit.offset[3] = 0;
								unit.counter = 1;
								unit.offset[1] = unit.values[2];
								unit.effectId = 7;
								int enemyCount = 0;
								for (int i = 0; i < battle.enemies.length; i++) {
									if (battle.enemies[i] != null)
										enemyCount++;
								}
								// add one more enemy while few are on the field
								if (enemyCount <= 2) {
									for (int k = 0; k < battle.enemies.length; k++) {
										if (battle.enemies[k] == null) {
											battle.enemies[k] = new Avatar(
													17 + battle.save.nextRandom(2), k,
													GameData.level[0] + 20);
											battle.enemies[k].values[2] = unit.values[2]
													+ 20;
											break;
										}
									}
								}
							}
						} else {
							unit.values[0] = 0;
							unit.values[1] = 0;
							unit.values[5] = 0;
						}
					}
						break;
				}
			}
				break;
			case 4:
			{
				// After a missed party attack: the kind sets a fixed pose, then the enemy slides 2
				// away from the party on each of frames 1 to 3 while frames[0] shows effect images
				// 11, 12 and 13, and frame 4 returns it to idle.
				unit.values[5]++;
				switch (unit.values[4]) {
					case 2:
					{
						unit.values[1] = 1;
						unit.values[3] = -39;
						unit.values[13] = -62;
					}
						break;
					case 3:
					{
						unit.values[1] = 0;
						unit.values[3] = 0;
						unit.values[13] = -27;
					}
						break;
					case 17:
					{
						unit.values[1] = 0;
						unit.values[3] = 0;
						unit.values[13] = -47;
					}
						break;
					case 18:
					{
						unit.values[1] = 1;
						unit.yShift = 7;
						unit.values[3] = -10;
						unit.values[13] = -58;
					}
						break;
					case 19:
					{
						unit.values[1] = 0;
						unit.values[3] = -6;
						unit.values[13] = -55;
					}
						break;
					case 20:
					{
						unit.values[1] = 2;
						unit.yShift = -4;
						unit.values[3] = 0;
						unit.values[13] = -50;
					}
						break;
				}
				if (unit.values[5] == 1) {
					unit.values[2] += 2;
					unit.frames[0] = 11;
					unit.frames[1] = 0;
					unit.frames[2] = 0;
				} else if (unit.values[5] == 2) {
					unit.values[2] += 2;
					unit.frames[0] = 12;
					unit.frames[1] = 0;
					unit.frames[2] = 0;
				} else if (unit.values[5] == 3) {
					unit.values[2] += 2;
					unit.frames[0] = 13;
					unit.frames[1] = 0;
					unit.frames[2] = 0;
				} else if (unit.values[5] == 4) {
					unit.values[0] = 0;
					unit.values[5] = 0;
				}
			}
				break;
			case 5:
			{
				// Hit reaction; values[7], set by applySkillEffect from the skill type, picks the
				// variant: 2 throws the enemy back 50 on frame 2, 1 lifts kinds 3, 17 and 18 into
				// an arc, 3 shakes kinds 2 and 3, and the rest give a short push. frames[0] shows
				// effect images 0 and 1 on frames 1 and 2.
				unit.values[5]++;
				switch (unit.values[4]) {
					case 2:
					{
						if (unit.values[5] == 1) {
							unit.values[1] = 3;
							unit.values[2] += 4;
							unit.values[3] = -39;
							unit.values[13] = -62;
							unit.frames[0] = 0;
						} else if (unit.values[5] == 2) {
							if (unit.values[7] == 2)
								unit.values[2] += 50;
							else
								unit.values[2]++;
							unit.frames[0] = 1;
							unit.frames[1] = -7;
							unit.frames[2] = 6;
						} else if (unit.values[5] == 3)
							unit.values[2]++;
						else if (unit.values[5] >= 4) {
							// From frame 4, values[7] 3 alternates +2 on even and -2 on odd
							// counters, so frames 4 to 13 net 0 and frame 14 ends the reaction;
							// any other value ends it on frame 4.
							if (unit.values[7] == 3 && unit.values[5] < 14) {
								if (unit.values[5] % 2 == 0)
									unit.values[2] += 2;
								else
									unit.values[2] -= 2;
							} else {
								unit.values[0] = 0;
								unit.values[1] = 0;
								unit.values[5] = 0;
							}
						}
					}
						break;
					case 3:
					{
						if (unit.values[7] == 1) {
							// Arc: the offsets rise 20 then 5 and fall 5 a frame on frames 4 to 8
							// (-25 then +25, back where they began), frame 9 ends it, and the
							// position moves 4, 2, 2 and then 1 a frame, 13 in all.
							if (unit.values[5] == 1) {
								unit.values[1] = 3;
								unit.values[2] += 4;
								unit.frames[0] = 0;
							} else if (unit.values[5] == 2) {
								unit.values[2] += 2;
								unit.values[3] -= 20;
								unit.values[13] -= 20;
								unit.frames[0] = 1;
								unit.frames[1] = -7;
								unit.frames[2] = 6;
							} else if (unit.values[5] == 3) {
								unit.values[2] += 2;
								unit.values[3] -= 5;
								unit.values[13] -= 5;
							} else if (unit.values[5] >= 4
									&& unit.values[5] < 9) {
								unit.values[2]++;
								unit.values[3] += 5;
								unit.values[13] += 5;
							} else if (unit.values[5] == 9) {
								unit.values[0] = 0;
								unit.values[1] = 0;
								unit.values[5] = 0;
							}
						} else {
							// Other variants: frame 1 pushes back 4, frame 2 adds 50 for values[7]
							// 2, 5 for 3 and 1 otherwise, and frame 3 adds 1.
							if (unit.values[5] == 1) {
								unit.values[1] = 3;
								unit.values[2] += 4;
								unit.frames[0] = 0;
							} else if (unit.values[5] == 2) {
								if (unit.values[7] == 2)
									unit.values[2] += 50;
								else if (unit.values[7] == 3)
									unit.values[2] += 5;
								else
									unit.values[2]++;
								unit.frames[0] = 1;
								unit.frames[1] = -7;
								unit.frames[2] = 6;
							} else if (unit.values[5] == 3)
								unit.values[2]++;
							else if (unit.values[5] >= 4) {
								if (unit.values[7] == 3 && unit.values[5] < 14) {
									if (unit.values[5] % 2 == 0)
										unit.values[2] += 2;
									else
										unit.values[2] -= 2;
								} else {
									unit.values[0] = 0;
									unit.values[1] = 0;
									unit.values[5] = 0;
								}
							}
						}
					}
						break;
					case 17:
					{
						if (unit.values[7] == 1) {
							if (unit.values[5] == 1) {
								unit.values[1] = 3;
								unit.values[2] += 4;
								unit.frames[0] = 0;
								unit.frames[2] = -18;
							} else if (unit.values[5] == 2) {
								unit.values[2] += 2;
								unit.values[3] -= 20;
								unit.values[13] -= 20;
								unit.frames[0] = 1;
								unit.frames[1] = -7;
								unit.frames[2] = 8;
							} else if (unit.values[5] == 3) {
								unit.values[2] += 2;
								unit.values[3] -= 5;
								unit.values[13] -= 5;
							} else if (unit.values[5] >= 4
									&& unit.values[5] < 9) {
								unit.values[2]++;
								unit.values[3] += 5;
								unit.values[13] += 5;
							} else if (unit.values[5] == 9) {
								unit.values[0] = 0;
								unit.values[1] = 0;
								unit.values[5] = 0;
							}
						} else {
							if (unit.values[5] == 1) {
								unit.values[1] = 3;
								unit.values[2] += 4;
								unit.frames[0] = 0;
								unit.frames[2] = -18;
							} else if (unit.values[5] == 2) {
								if (unit.values[7] == 2)
									unit.values[2] += 50;
								else
									unit.values[2]++;
								unit.frames[0] = 1;
								unit.frames[1] = -7;
								unit.frames[2] = -12;
							} else if (unit.values[5] == 3)
								unit.values[2]++;
							else if (unit.values[5] == 4) {
								unit.values[0] = 0;
								unit.values[1] = 0;
								unit.values[5] = 0;
							}
						}
					}
						break;
					case 18:
					{
						// Kind 18 uses the same arc and push variants with yShift held at 16 and
						// ends in its idle pose (frame 1, offset -10, yShift 7).
						if (unit.values[7] == 1) {
							if (unit.values[5] == 1) {
								unit.values[1] = 4;
								unit.values[2] += 4;
								unit.values[3] = -25;
								unit.yShift = 16;
								unit.frames[0] = 0;
								unit.frames[2] = -18;
							} else if (unit.values[5] == 2) {
								unit.values[2] += 2;
								unit.values[3] -= 20;
								unit.values[13] -= 20;
								unit.yShift = 16;
								unit.frames[0] = 1;
								unit.frames[1] = -7;
								unit.frames[2] = 8;
							} else if (unit.values[5] == 3) {
								unit.values[2] += 2;
								unit.values[3] -= 5;
								unit.values[13] -= 5;
								unit.yShift = 16;
							} else if (unit.values[5] >= 4
									&& unit.values[5] < 9) {
								unit.values[2]++;
								unit.values[3] += 5;
								unit.values[13] += 5;
								unit.yShift = 16;
							} else if (unit.values[5] == 9) {
								unit.values[0] = 0;
								unit.values[1] = 1;
								unit.values[3] = -10;
								unit.values[5] = 0;
								unit.yShift = 7;
							}
						} else {
							if (unit.values[5] == 1) {
								unit.values[1] = 4;
								unit.values[2] += 4;
								unit.values[3] = -25;
								unit.yShift = 16;
								unit.frames[0] = 0;
								unit.frames[2] = -18;
							} else if (unit.values[5] == 2) {
								unit.values[2]++;
								unit.yShift = 16;
								unit.frames[0] = 1;
								unit.frames[1] = -7;
								unit.frames[2] = -12;
							} else if (unit.values[5] == 3) {
								unit.values[2]++;
								unit.yShift = 16;
							} else if (unit.values[5] == 4) {
								unit.values[0] = 0;
								unit.values[1] = 1;
								unit.values[3] = -10;
								unit.values[5] = 0;
								unit.yShift = 7;
							}
						}
					}
						break;
					case 19:
					{
						if (unit.values[5] == 1) {
							unit.values[1] = 5;
							unit.values[2] += 4;
							unit.values[3] = -2;
							unit.frames[0] = 0;
							unit.frames[2] = -18;
						} else if (unit.values[5] == 2) {
							if (unit.values[7] == 2)
								unit.values[2] += 50;
							else
								unit.values[2]++;
							unit.frames[0] = 1;
							unit.frames[1] = -7;
							unit.frames[2] = -12;
						} else if (unit.values[5] == 3)
							unit.values[2]++;
						else if (unit.values[5] == 4) {
							unit.values[0] = 0;
							unit.values[1] = 0;
							unit.values[5] = 0;
						}
					}
						break;
					case 20:
					{
						if (unit.values[5] == 1) {
							unit.values[1] = 3;
							unit.values[2] += 4;
							unit.frames[0] = 0;
							unit.frames[2] = -18;
						} else if (unit.values[5] == 2) {
							unit.values[1] = 3;
							if (unit.values[7] == 2)
								unit.values[2] += 50;
							else
								unit.values[2]++;
							unit.frames[0] = 1;
							unit.frames[1] = -7;
							unit.frames[2] = -12;
						} else if (unit.values[5] == 3) {
							unit.values[1] = 3;
							unit.values[2]++;
						} else if (unit.values[5] == 4) {
							unit.values[0] = 0;
							unit.values[1] = 0;
							unit.values[5] = 0;
						}
					}
						break;
				}
			}
				break;
			case 7:
			{
				// Defeat: frame 1 sets a final pose per kind, frames 1 and 2 show effect images 2
				// and 3, and frame 3 sets state 10 so updateFrame removes the enemy.
				unit.values[5]++;
				if (unit.values[5] == 1) {
					switch (unit.values[4]) {
						case 2:
						{
							unit.values[1] = 0;
							unit.values[3] = -40;
						}
							break;
						case 3:
						{
							unit.values[1] = 0;
						}
							break;
						case 17:
						{
							unit.values[1] = 0;
						}
							break;
						case 18:
						{
							unit.values[1] = 1;
							unit.yShift = 7;
							unit.values[3] = -10;
						}
							break;
						case 19:
						{
							unit.values[1] = 0;
							unit.values[3] = -6;
						}
							break;
						case 20:
						{
							unit.values[1] = 0;
						}
							break;
						case 21:
						{
							unit.values[1] = 2;
						}
							break;
					}
					unit.frames[0] = 2;
					unit.frames[1] = 0;
					unit.frames[2] = 0;
				} else if (unit.values[5] == 2) {
					unit.frames[0] = 3;
					unit.frames[1] = 0;
					unit.frames[2] = 0;
				} else if (unit.values[5] == 3) {
					unit.values[0] = 10;
					unit.values[1] = 0;
					unit.values[5] = 0;
				}
			}
				break;
		}
		return;
	}

	// ///////////////////////////////////////////////////////
	// APPLY ATTACK
	// ///////////////////////////////////////////////////////
	void applyAttack(int target, int source, int range, int mode, int power) {
		// Hits party members from enemy source. Mode 0 hits only target; otherwise each joined
		// member 0 to 2 not in state 6 or 7 within range (mode 1) or within screen width plus 60
		// (mode 2) of the enemy is rolled on its own. This loop uses member numbers, not
		// slotIndex.
		if (mode == 0) {
			// rollHit in mode 1 has already applied the damage on a hit, so the result below only
			// chooses the reaction.
			int hit = rollHit(source, target, power, 1);
			// In screen state 100 the result becomes a miss unless nextRandom(3) returns 1; damage
			// applied by rollHit stays.
			if (battle.screenState == 100)
				if (battle.save.nextRandom(3) != 1)
					hit = 0;
			// buffStack records the outcome: 0 for a plain hit, 1 for a critical (result 2) and 2
			// for a miss.
			battle.buffStack[target] = 0;
			// Member 0 with column 6 at 8 gets no reaction unless its hit points are gone, when it
			// falls like any other member.
			if (target == 0 && battle.enemyStats[0][6] == 8) {
				if (GameData.hp[target] <= 0) {
					battle.partyDamage[0] = 99;
					battle.partyTarget[0] = 99;
					battle.partyLevel[target] = 0;
					battle.partyHp[target][0] = 99;
					battle.itemCount[target] = 0;
					battle.enemyStats[target][4] = 0;
					battle.enemyStats[target][6] = 0;
					battle.enemyStats[target][0] = 6;
					GameData.hp[target] = 1;
					battle.onSelect(target);
				}
			} else if (hit == 0) {
				// A miss starts the state 5 reaction in updateUnitState from frame 0.
				battle.buffStack[target] = 2;
				battle.enemyStats[target][0] = 5;
				battle.enemyStats[target][4] = 0;
				battle.partyAlive[target] = false;
			} else {
				// A hit clears the member's values and its running sequence (column 6), so an
				// attack cut short by a hit does not resume.
				battle.partyAlive[target] = false;
				if (target == 0) {
					battle.partyDamage[0] = 99;
					battle.partyTarget[0] = 99;
				}
				battle.partyLevel[target] = 0;
				battle.partyHp[target][0] = 99;
				battle.itemCount[target] = 0;
				battle.enemyStats[target][4] = 0;
				battle.enemyStats[target][6] = 0;
				// With hit points left the member enters state 4; at zero or below it enters state
				// 6, its hit points are set to 1 and battle.onSelect is called for it.
				if (GameData.hp[target] > 0) {
					battle.enemyStats[target][0] = 4;
					if (hit == 2) {
						battle.buffStack[target] = 1;
					}
				} else {
					battle.enemyStats[target][0] = 6;
					GameData.hp[target] = 1;
					battle.onSelect(target);
				}
			}
		} else {
			for (int i = 0; i < 3; i++) {
				if (GameData.partyJoined[i] != 0 && battle.enemyStats[i][0] != 6
						&& battle.enemyStats[i][0] != 7
						&& (mode == 1 && battle.enemies[source].values[2] - battle.enemyStats[i][2] < range
								|| mode == 2 && battle.enemies[source].values[2]
										- battle.enemyStats[i][2] < battle.gameCanvas.screenWidth + 60)) {
					int hit = rollHit(source, i, power, 1);
					if (battle.screenState == 100)
						if (battle.save.nextRandom(3) != 1)
							hit = 0;
					battle.buffStack[i] = 0;
					if (i == 0 && battle.enemyStats[0][6] == 8) {
						if (GameData.hp[i] <= 0) {
							battle.partyAlive[i] = false;
							battle.partyDamage[0] = 99;
							battle.partyTarget[0] = 99;
							battle.partyLevel[i] = 0;
							battle.partyHp[i][0] = 99;
							battle.itemCount[i] = 0;
							battle.enemyStats[i][4] = 0;
							battle.enemyStats[i][6] = 0;
							battle.enemyStats[i][0] = 6;
							GameData.hp[i] = 1;
							battle.onSelect(i);
						}
					} else if (hit == 0) {
						battle.buffStack[i] = 2;
						battle.enemyStats[i][0] = 5;
						battle.enemyStats[i][4] = 0;
						battle.partyAlive[i] = false;
					} else {
						battle.partyAlive[i] = false;
						if (i == 0) {
							battle.partyDamage[0] = 99;
							battle.partyTarget[0] = 99;
						}
						battle.partyLevel[i] = 0;
						battle.partyHp[i][0] = 99;
						battle.itemCount[i] = 0;
						battle.enemyStats[i][4] = 0;
						battle.enemyStats[i][6] = 0;
						if (GameData.hp[i] > 0) {
							// Outside screen state 100 a mode 2 hit uses state 8 instead of 4.
							if (battle.screenState != 100 && mode == 2) {
								battle.enemyStats[i][0] = 8;
							} else {
								battle.enemyStats[i][0] = 4;
							}
							if (hit == 2) {
								battle.buffStack[i] = 1;
							}
						} else {
							battle.enemyStats[i][0] = 6;
							GameData.hp[i] = 1;
							battle.onSelect(i);
						}
					}
				}
			}
		}
	}

	/**** DAMAGE MANAGEMENT ROUTINE ****/
	void applyDamage(int mode, int target, int type, int damage) {
		// Mode 0 damages enemy target: values[11] keeps the last damage and values[8] is lowered
		// with no floor, so it can go negative; applySkillEffect then tests values[8] <= 0.
		if (mode == 0) {
			battle.enemies[target].values[11] = damage;
			battle.enemies[target].values[8] -= damage;
		} else {
			// For party members, any type other than 0 is cut by the percentage in sumStatBonus
			// column 4, with a floor of 1; e.g. 10 damage with 25 gives 10 * 75 / 100 = 7. Type 0
			// damage is taken unchanged.
			if (type != 0) {
				damage = damage * (100 - battle.sumStatBonus(target, 4)) / 100;
				if (damage < 2)
					damage = 1;
			}
			// Column 7 keeps the damage even when GameScreen.cheatMode leaves hit points
			// unchanged; the state 4 reaction clears it when it ends.
			battle.enemyStats[target][7] = damage;
			if (!GameScreen.cheatMode) {
				GameData.hp[target] -= damage;
			}
		}
	}

	/**
	 * Adds the defeated enemy's level squared, halved, plus its level to battle.accumulator with
	 * integer division; level 5 gives 25 / 2 + 5 = 17 and level 10 gives 60.
	 */
	void addExperience(int source, int target) {
		battle.accumulator += battle.enemies[target].level
				* battle.enemies[target].level / 2 + battle.enemies[target].level;
	}

	void levelUp(int slot) {
		// Growth stops at level 99, but the refill of hit and magic points below still runs.
		if (GameData.level[slot] < 99) {
			GameData.level[slot]++;
			int j = 0;
			// Growth per level: hit points 9, 6 or 7 plus nextRandom(3) for member 0, member 1 and
			// any other slot; magic points 5, 8 or 7 plus nextRandom(3).
			if (slot == 0) {
				j = 9 + battle.save.nextRandom(3);
			} else if (slot == 1) {
				j = 6 + battle.save.nextRandom(3);
			} else {
				j = 7 + battle.save.nextRandom(3);
			}
			GameData.maxHp[slot] += (short) j;
			j = 0;
			if (slot == 0) {
				j = 5 + battle.save.nextRandom(3);
			} else if (slot == 1) {
				j = 8 + battle.save.nextRandom(3);
			} else {
				j = 7 + battle.save.nextRandom(3);
			}
			GameData.maxMp[slot] += (short) j;
			// Member 0 gains 2 attack and 1 defense, member 1 the reverse, and member 2 one of
			// each plus one more, attack at even new levels and defense at odd ones; other slots
			// gain neither.
			if (slot == 0) {
				GameData.attack[slot] += 2;
				GameData.defense[slot] += 1;
			} else if (slot == 1) {
				GameData.attack[slot] += 1;
				GameData.defense[slot] += 2;
			} else if (slot == 2) {
				GameData.attack[slot] += 1;
				GameData.defense[slot] += 1;
				if (GameData.level[slot] % 2 == 0) {
					GameData.attack[slot] += 1;
				} else {
					GameData.defense[slot] += 1;
				}
			}
			GameData.levelUps[slot]++;
		}
		// The refill sets hit and magic points to maximum plus sumStatBonus columns 5 and 6, the
		// same totals updateFrame compares against.
		GameData.hp[slot] = (short) (GameData.maxHp[slot] + battle.sumStatBonus(slot, 5));
		GameData.mp[slot] = (short) (GameData.maxMp[slot] + battle.sumStatBonus(slot, 6));
		// levelFlag is cleared after every call, even at level 99.
		GameData.levelFlag[slot] = 0;
	}

	/**
	 * Returns 0 for any input.
	 */
	int getBonus(int slot, int value, int state, int index) {
		return 0;
	}

	// //////////////////////////////////////////////
	// EVENT NOTIFICATION
	// //////////////////////////////////////////////
	void notifyEvent(int member, int id, int index) {
	}

	/**
	 * Returns 0 for any input.
	 */
	int getFlag(int slot, int index, int value) {
		return 0;
	}

	// ///////////////////////////////////////////////////////
	// APPLY SKILL EFFECT
	// ///////////////////////////////////////////////////////
	void applySkillEffect(int member, int enemyIndex, int range, int skillType, int power) {
		// skillType 3 hits only enemyIndex; 0, 1, 2 and 6 hit each enemy not in state 7 within
		// range of member; 4 and 5 hit those within screen width plus 60. Any other skillType does
		// nothing.
		if (skillType == 3) {
			if (battle.enemies[enemyIndex] != null) {
				// rollHit in mode 0 has already taken damage from values[8] on a hit.
				int hitResult = rollHit(member, enemyIndex, power, 0);
				battle.enemies[enemyIndex].hitState = 0;
				// A miss puts the enemy in state 4 unless it is already in state 5; in that case
				// the else branch runs and it reacts as if hit, without new damage.
				if (hitResult == 0 && battle.enemies[enemyIndex].values[0] != 5) {
					battle.enemies[enemyIndex].values[0] = 4;
					battle.enemies[enemyIndex].values[5] = 0;
					battle.enemies[enemyIndex].hitState = 2;
					// An enemy at 0 or below also falls on a miss, but then no experience is
					// added.
					if (battle.enemies[enemyIndex].values[8] <= 0) {
						battle.enemies[enemyIndex].values[0] = 7;
					}
				} else {
					// values[3] is reset unless the enemy is in state 5 or in an arc (values[7]
					// 1), so the arc keeps its height.
					if (battle.enemies[enemyIndex].values[0] != 5
							&& battle.enemies[enemyIndex].values[7] != 1)
						battle.enemies[enemyIndex].values[3] = 0;
					if (battle.enemies[enemyIndex].values[8] <= 0) {
						battle.enemies[enemyIndex].values[0] = 7;
						addExperience(member, enemyIndex);
					} else {
						battle.enemies[enemyIndex].values[0] = 5;
						if (hitResult == 2)
							battle.enemies[enemyIndex].hitState = 1;
					}
					battle.enemies[enemyIndex].values[5] = 0;
					// Only member 1 with power 2 marks a single-target hit as an arc;
					// incrementCounter passes member 0 and power 0.
					if (member == 1 && power == 2)
						battle.enemies[enemyIndex].values[7] = 1;
					else
						battle.enemies[enemyIndex].values[7] = 0;
				}
			}
		} else {
			for (int i = 0; i < battle.enemies.length; i++) {
				if (battle.enemies[i] != null && battle.enemies[i].values[0] != 7) {
					if (skillType == 0 || skillType == 1 || skillType == 2
							|| skillType == 6) {
						// Range is the enemy's position minus member's; with the positive ranges
						// used here an enemy behind the member is always in range.
						if (battle.enemies[i].values[2] - battle.enemyStats[member][2] < range) {
							int hitResult = rollHit(member, i, power, 0);
							battle.enemies[i].hitState = 0;
							if (hitResult == 0 && battle.enemies[i].values[0] != 5) {
								battle.enemies[i].values[0] = 4;
								battle.enemies[i].values[5] = 0;
								battle.enemies[i].hitState = 2;
								if (battle.enemies[i].values[8] <= 0) {
									battle.enemies[i].values[0] = 7;
								}
							} else {
								if (battle.enemies[i].values[0] != 5
										&& battle.enemies[i].values[7] != 1)
									battle.enemies[i].values[3] = 0;
								if (battle.enemies[i].values[8] <= 0) {
									battle.enemies[i].values[0] = 7;
									addExperience(member, i);
								} else {
									battle.enemies[i].values[0] = 5;
									if (hitResult == 2)
										battle.enemies[i].hitState = 1;
								}
								battle.enemies[i].values[5] = 0;
								// The skill type becomes the values[7] variant read by the state 5
								// animation: 0 short push, 1 arc, 2 throw back 50, 6 stored as 3
								// for the shake.
								if (skillType == 0)
									battle.enemies[i].values[7] = 0;
								else if (skillType == 1)
									battle.enemies[i].values[7] = 1;
								else if (skillType == 2)
									battle.enemies[i].values[7] = 2;
								else if (skillType == 6)
									battle.enemies[i].values[7] = 3;
							}
						}
					} else if (battle.enemies[i].values[2]
							- battle.enemyStats[member][2] < battle.gameCanvas.screenWidth + 60)
						if (skillType == 4 || skillType == 5) {
							int hitResult = rollHit(member, i, power, 0);
							battle.enemies[i].hitState = 0;
							if (hitResult == 0 && battle.enemies[i].values[0] != 5) {
								battle.enemies[i].values[0] = 4;
								battle.enemies[i].values[5] = 0;
								battle.enemies[i].hitState = 2;
								if (battle.enemies[i].values[8] <= 0) {
									battle.enemies[i].values[0] = 7;
								}
							} else {
								if (battle.enemies[i].values[0] != 5
										&& battle.enemies[i].values[7] != 1)
									battle.enemies[i].values[3] = 0;
								if (battle.enemies[i].values[8] <= 0) {
									battle.enemies[i].values[0] = 7;
									addExperience(member, i);
								} else {
									// Types 4 and 5 set state 5 or 6 and clear values[7].
									battle.enemies[i].values[0] = skillType + 1;
									if (hitResult == 2)
										battle.enemies[i].hitState = 1;
								}
								battle.enemies[i].values[5] = 0;
								battle.enemies[i].values[7] = 0;
							}
						}
				}
			}
		}
	}

	// ///////////////////////////////////////////////////////
	// ATTACK RESOLUTION
	// ///////////////////////////////////////////////////////
	int rollHit(int source, int target, int type, int mode) {
		// Returns 0 for a miss, 1 for a hit and 2 for a critical hit, and applies the damage for
		// hits; mode 0 is a party attack on an enemy and mode 1 an enemy attack on the party, and
		// type is the power the caller passed.
		int j = 0;
		int k = 0;
		int threshold = 0;
		int critOffset = 0;
		// Only member 0 attacking (mode 0) or attacked (mode 1) gets a computed chance; other
		// members keep threshold 0 and critOffset 0, which the clamps turn into 50 and 0.
		if (mode == 0) {
			// party attacks enemy
			switch (source) {
				case 0:
				{
					// E.g. type 0 with attack 30, no bonuses and enemy values[9] 15: threshold 85
					// + 15 / 3 = 90 and critOffset 5 + 15 / 5 = 8.
					if (type == 0) {
						threshold = 85 + battle.sumStatBonus(source, 9) + (GameData.attack[source]
								+ battle.sumStatBonus(source, 7) - battle.enemies[target].values[9])
								/ 3;
						critOffset = 5 + battle.sumStatBonus(source, 11)
								+ (GameData.attack[source] + battle.sumStatBonus(source, 7)
										- battle.enemies[target].values[9]) / 5;
					} else {
						threshold = 70 + battle.sumStatBonus(source, 9)
								+ (GameData.defense[source] + battle.sumStatBonus(source, 8)
										- battle.enemies[target].values[10]) / 3;
						critOffset = 1 + battle.sumStatBonus(source, 11)
								+ (GameData.defense[source] + battle.sumStatBonus(source, 8)
										- battle.enemies[target].values[10]) / 5;
					}
				}
					break;
			}
		} else {
			// enemy attacked party
			if (target == 0) {
				// A stronger enemy raises its chance against member 0: values[9] 24 against attack
				// 18 gives 80 + 6 / 3 = 82 and critOffset 1 + 6 / 5 = 2.
				if (type == 0) {
					threshold = 80 - battle.sumStatBonus(target, 10)
							+ (battle.enemies[source].values[9] - (GameData.attack[target]
									+ battle.sumStatBonus(target, 7))) / 3;
					critOffset = 1 + (battle.enemies[source].values[9] - (GameData.attack[target]
							+ battle.sumStatBonus(target, 7))) / 5;
				} else {
					threshold = 90 - battle.sumStatBonus(target, 10)
							+ (battle.enemies[source].values[10] - (GameData.defense[target]
									+ battle.sumStatBonus(target, 8))) / 3;
					critOffset = 5 + (battle.enemies[source].values[10] - (GameData.defense[target]
							+ battle.sumStatBonus(target, 8))) / 5;
				}
			}
		}
		// threshold is clamped to 50 to 100.
		if (threshold > 100)
			threshold = 100;
		else if (threshold < 50)
			threshold = 50;
		k = battle.save.nextRandom(100);
		// A nonzero itemPrice forces a plain hit, and calcDamage then sets the amount from
		// itemPrice.
		if (battle.itemPrice != 0) {
			j = 1;
			applyDamage(mode, target, type, calcDamage(source, target, type, mode));
		} else if (mode == 0 && battle.enemies[target].values[0] == 5
				&& battle.enemies[target].values[7] == 1 || k < threshold) {
			// Reaching here means a hit: either a party attack on an enemy in state 5 with
			// values[7] 1, which cannot miss, or a roll k below threshold. A member in state 9
			// still gets 0 and no damage.
			if (mode == 1 && battle.enemyStats[target][0] == 9)
				j = 0;
			else {
				// critOffset is clamped to 0 to 40 and compared with a second roll; a critical
				// deals 120 percent with integer division, e.g. 10 becomes 12 and 4 stays 4.
				if (critOffset > 40)
					critOffset = 40;
				else if (critOffset < 0)
					critOffset = 0;
				if (battle.save.nextRandom(100) < critOffset) {
					j = 2;
					applyDamage(mode, target, type,
							calcDamage(source, target, type, mode) * 120 / 100);
				} else {
					j = 1;
					applyDamage(mode, target, type,
							calcDamage(source, target, type, mode));
				}
			}
		} else {
			j = 0;
		}
		return j;
	}

	// //////////////////////////////////////////////
	// DAMAGE RESOLUTION
	// //////////////////////////////////////////////
	int calcDamage(int source, int target, int type, int mode) {
		// Mode 0 type 0 damage is level / 3 plus (attack + sumStatBonus column 7) / 3 plus
		// sumStatBonus column 0 and nextRandom(column 1 - column 0 + 1); e.g. level 9 and attack
		// 30 give 3 + 10 plus that roll. Other types leave 0, which the floor below raises to 2.
		int j = 0;
		if (mode == 0) {
			// party attacked enemy
			if (type == 0) {
				int g = battle.sumStatBonus(source, 0) + battle.save.nextRandom(battle.sumStatBonus(source, 1)
						- battle.sumStatBonus(source, 0) + 1);
				j = GameData.level[source] / 3 + (GameData.attack[source]
						+ battle.sumStatBonus(source, 7)) / 3 + g;
			}
		} else {
			// enemy attacked party
			int m = 2;
			// Mode 1 is enemy strength (level / 2 + stat / 3 + 2) scaled by a percentage, minus
			// the member's level / 3, its stat / 3 and a roll from sumStatBonus columns 2 and 3.
			int bonus = battle.sumStatBonus(target, 2) + battle.save.nextRandom(battle.sumStatBonus(target, 3)
					- battle.sumStatBonus(target, 2) + 1);
			int attack = 0;
			int defense = 0;
			if (type == 0) {
				// Type 0 uses attack stats and 120 plus nextRandom(21) percent; e.g. enemy level
				// 10 and values[9] 12 give (5 + 4 + 2) * 120 / 100 = 13 with a roll of 0, and a
				// member at level 9 with attack 18 and no bonus gives 3 + 6 = 9, so 4 damage.
				attack = (battle.enemies[source].level / 2
						+ battle.enemies[source].values[9] / 3 + m)
						* (120 + battle.save.nextRandom(21)) / 100;
				defense = GameData.level[target] / 3 + (GameData.attack[target]
						+ battle.sumStatBonus(target, 7)) / 3 + bonus;
			} else {
				// Other types use defense stats, and the power type adds 5 (types 3 to 5), 10 (2
				// and 6), 15 (7) or 20 (8) to the percentage.
				int bonusBase = 0;
				if (type == 3 || type == 4 || type == 5)
					bonusBase = 5;
				else if (type == 2 || type == 6)
					bonusBase = 10;
				else if (type == 7)
					bonusBase = 15;
				else if (type == 8)
					bonusBase = 20;
				attack = (battle.enemies[source].level / 2
						+ battle.enemies[source].values[10] / 3 + m)
						* (100 + bonusBase + battle.save.nextRandom(21)) / 100;
				defense = GameData.level[target] / 3 + (GameData.defense[target]
						+ battle.sumStatBonus(target, 8)) / 3 + bonus;
			}
			j = attack - defense;
		}
		// Damage never goes below 2 here; applyDamage may still lower it for types other than 0.
		if (j < 2)
			j = 2;
		// Screen state 104 zeroes all damage, but a nonzero itemPrice, checked next, overrides
		// that.
		if (battle.screenState == 104)
			j = 0;
		// itemPrice 100 gives 30 for any attack; otherwise the result is 100 only when itemPrice
		// is source + 1 and itemType matches type, and 0 in every other case.
		if (battle.itemPrice != 0)
			if (battle.itemPrice == 100)
				j = 30;
			else {
				if (battle.itemPrice == source + 1)
					if (battle.itemType == type)
						j = 100;
					else
						j = 0;
				else
					j = 0;
			}
		return j;
	}
}
