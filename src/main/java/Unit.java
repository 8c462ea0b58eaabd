/**
 * Holds one map object, either a hostile unit or a pickup, and advances it by one tick per call.
 * updateUnit sends enemies through a per-mode state machine (runCombatAi for kind 6, runIdleAi for
 * every other kind) and sends non-enemies through the pickup check in applyItem. Every unit
 * registers its id in a tile grid in GameCanvas: enemies in cellInfo, pickups in cellSecond, with
 * -1 meaning empty. Any change of position or of isEnemy must be wrapped in releaseTile and
 * occupyTile so the grid never keeps a stale id. Player damage, scores and energy come from
 * per-kind tables in GameCanvas, indexed by kind minus one and by difficulty.
 */
public final class Unit {

    /**
     * This value is written into grid cells as the occupant marker, so it must differ from -1
     * (empty) and -2 (wall). The constructor narrows it to a byte.
     */
    public byte id = 0;
    /**
     * Cleared when a pickup is collected, and applyItem returns early for inactive units.
     */
    public boolean active = true;
    public boolean queued = false;
    public boolean visible = false;
    /**
     * Selects both the update path and the grid (cellInfo or cellSecond) that occupyTile and
     * releaseTile touch.
     */
    public boolean isEnemy = false;

    /**
     * Tables are read at index kind - 1, so kinds start at 1.
     */
    public byte kind = 0;
    /**
     * Sub-state set by the movement and attack helpers: 0/1 while stepping in reverse, 2/3 forward
     * or in an attack, 4/5 attacking, 6 after damage, and 7 to 9 during the hit sequence.
     */
    public byte step = 0;
    /**
     * State-machine mode read by runIdleAi and runCombatAi. drainEnergy forces 50 on a hit and 100
     * once energy reaches zero.
     */
    public short mode = 0;
    public byte energy = 0;
    /**
     * Per-mode tick counter. In modes 28, 30 and 31 it is instead a 0/1 flag that alternates
     * attack attempts with clearAction.
     */
    public int timer = 0;

    /**
     * Added to GameCanvas.heading when moving. An absolute value above 45 lets an attack start
     * even when the unit is not visible.
     */
    public short angle;
    /**
     * Signed, but only its absolute value is compared, against the thresholds 20, 50, 76 and 160.
     */
    public short distance;

    /**
     * World coordinates; shifting right by 6 gives the tile column and row.
     */
    public int x;
    public int y;

    public int width = 0;
    public int height = 0;

    public int screenX = -1;
    public int screenY = -1;

    public Unit(int id, int x, int y, int kind, int energy, boolean isEnemy) {
        this.id = (byte) id;
        this.x = x;
        this.y = y;
        this.energy = (byte) energy;
        this.isEnemy = isEnemy;
        this.kind = (byte) kind;
        // isEnemy is assigned above, so occupyTile registers the id in the correct grid.
        occupyTile();
    }

    public static final void updateUnit(Unit unit) {
        if (unit.isEnemy) {
            stepByKind(unit);
        } else {
            applyItem(unit);
        }

    }

    /**
     * Subtracts weaponDamage for the current world, doubled while brakeActive. For example, energy
     * 10 with damage 3 and the brake active leaves 4. A unit already at 0 or below is skipped, so
     * a unit in the zero-energy modes is never hit again.
     */
    public static final void drainEnergy(Unit unit) {
        if (unit.energy <= 0) {
            return;
        }

        if (GameCanvas.brakeActive) {
            unit.energy -= GameCanvas.weaponDamage[GameCanvas.worldIndex] * 2;
        } else {
            unit.energy -= GameCanvas.weaponDamage[GameCanvas.worldIndex];
        }

        // Mode 50 makes the AI take its post-damage branch on the next tick. It is replaced by 100
        // when this hit drops energy to 0 or below.
        unit.mode = 50;
        if (unit.energy <= 0) {
            unit.timer = 0;
            unit.mode = 100;
        }

    }

    public static final void stepByKind(Unit unit) {
        switch (unit.kind) {
            case 6:
                runCombatAi(unit);
                break;
            default:
                runIdleAi(unit);
        }

    }

    /**
     * Collects the pickup only when |distance| is at most 20 and the unit is an active non-enemy.
     */
    public static final void applyItem(Unit unit) {
        int offset = Math.abs(unit.distance);
        if (offset > 20) {
            return;
        } else {
            if (unit.isEnemy || !unit.active) {
                return;
            }

            // Kind 12 is collected silently and only increments secretsFound.
            if (unit.kind != 12) {
                SoundManager.playSound(2);
            }

            switch (unit.kind) {
                case 1:
                    GameCanvas.addFuel(GameCanvas.itemAmounts[0]);
                    break;
                case 2:
                    GameCanvas.addArmor(GameCanvas.itemAmounts[1]);
                    break;
                case 3:
                    GameCanvas.addArmor(GameCanvas.itemAmounts[2]);
                    break;
                case 6:
                    GameCanvas.brakeStep = 0;
                    GameCanvas.brakeActive = true;
                    break;
                case 7:
                    GameCanvas.lightStep = 0;
                    GameCanvas.lightActive = true;

                    // Resets the enemies referenced by the four unitSlots entries back to mode 0,
                    // skipping entries of -1, kind 6, and any enemy already in mode 100 or above.
                    // Because lightActive is now set, mode 0 sends them to mode 10 rather than 30.
                    for(int i = 0; i < 4; ++i) {
                        if (GameCanvas.unitSlots[i] != -1 && GameCanvas.units[GameCanvas.unitSlots[i]].kind != 6 && GameCanvas.units[GameCanvas.unitSlots[i]].isEnemy && GameCanvas.units[GameCanvas.unitSlots[i]].mode < 100) {
                            GameCanvas.units[GameCanvas.unitSlots[i]].timer = 0;
                            GameCanvas.units[GameCanvas.unitSlots[i]].mode = 0;
                        }
                    }
                    break;
                case 8:
                    GameCanvas.addFuel(25);
                    break;
                case 9:
                    GameCanvas.hornStep = 0;
                    GameCanvas.hornActive = true;
                    break;
                case 10:
                    GameCanvas.selectWorld(1);
                    break;
                case 11:
                    GameCanvas.selectWorld(2);
                    break;
                case 12:
                    GameCanvas.secretsFound++;
                    break;
                case 13:
                    GameCanvas.addBonus(1);
                    GameCanvas.selectWorld(4);
                    break;
                case 14:
                    GameCanvas.addBonus(1);
                    break;
                case 15:
                    GameCanvas.addArmor(GameCanvas.itemAmounts[3]);
                    break;
                case 16:
                    GameCanvas.addArmor(GameCanvas.itemAmounts[4]);
                    break;
                case 17:
                    GameCanvas.addArmor(GameCanvas.itemAmounts[5]);
                    break;
                case 18:
                    GameCanvas.keysHeld[1] = true;
                    break;
                case 19:
                    GameCanvas.keysHeld[2] = true;
                    break;
                case 20:
                    GameCanvas.keysHeld[3] = true;
            }

            // Every collected kind scores itemScores[kind - 1] times 10, including kinds that have
            // no case above, such as 4 and 5.
            GameCanvas.score += GameCanvas.itemScores[unit.kind - 1] * 10;
            // Kinds 10 to 13 leave bannerTimer untouched.
            if (unit.kind != 10 && unit.kind != 11 && unit.kind != 12 && unit.kind != 13) {
                GameCanvas.bannerTimer = unit.kind;
            }

            // Marking the unit inactive and releasing its cellSecond entry means the pickup is
            // applied only once.
            unit.active = false;
            unit.releaseTile();
        }
    }

    /**
     * Per-tick state machine for every enemy kind other than 6. Modes 10 and 11 swap between
     * reverse and forward stepping after 5 ticks or when within 76. Within 160, without
     * lightActive, they jump to 15, which takes one reverse step and picks 20 or 21. Those two
     * modes drift mostly in reverse until within 76, then mode 30 attacks. Modes 100, 150 and 152
     * award the kill score, wait, and hand over to chooseNextKind.
     */
    public static final void runIdleAi(Unit unit) {
        int offset = Math.abs(unit.distance);
        switch (unit.mode) {
            case 0:
                unit.timer = 0;
                if (offset <= 76 && !GameCanvas.lightActive) {
                    unit.mode = 30;
                } else {
                    unit.mode = 10;
                }
                break;
            case 10:
                steerReverse(unit);
                ++unit.timer;
                if (offset < 160 && !GameCanvas.lightActive) {
                    unit.timer = 0;
                    unit.mode = 15;
                    break;
                }

                if (unit.timer >= 5 || offset <= 76) {
                    unit.timer = 0;
                    unit.mode = 11;
                }
                break;
            case 11:
                steerForward(unit);
                ++unit.timer;
                if (offset < 160 && !GameCanvas.lightActive) {
                    unit.timer = 0;
                    unit.mode = 15;
                    break;
                }

                if (unit.timer >= 5 || offset <= 76) {
                    unit.timer = 0;
                    unit.mode = 10;
                }
                break;
            case 15:
                steerReverse(unit);
                // The value drawn picks the veering variant: 20 sometimes steps back-left, 21
                // back-right.
                switch (MathUtil.nextInt(1)) {
                    case 0:
                        unit.mode = 20;
                        break;
                    case 1:
                        unit.mode = 21;
                }
                break;
            case 20:
                // Values 0 to 2 step in reverse and 3 veers; the switch has no case for other
                // values.
                switch (MathUtil.nextInt(2)) {
                    case 0:
                    case 1:
                    case 2:
                        steerReverse(unit);
                        break;
                    case 3:
                        steerBackLeft(unit);
                }

                if (offset <= 76) {
                    unit.mode = 30;
                }
                break;
            case 21:
                switch (MathUtil.nextInt(2)) {
                    case 0:
                    case 1:
                    case 2:
                        steerReverse(unit);
                        break;
                    case 3:
                        steerBackRight(unit);
                }

                if (offset <= 76) {
                    unit.mode = 30;
                }
                break;
            case 30:
                if (offset > 76) {
                    unit.timer = 0;
                    unit.mode = 15;
                    break;
                }

                // A timer of 1 marks an attack attempt on the previous tick. This tick clears the
                // step and re-arms, so attacks can happen at most every other tick.
                if (unit.timer == 1) {
                    clearAction(unit);
                    unit.timer = 0;
                    break;
                }

                // True when the unit is visible or |angle| exceeds 45. Within 45 either way, the
                // unit must also be visible.
                if (unit.angle >= -45 && unit.angle <= 45 && unit.visible || unit.angle > 45 || unit.angle < -45) {
                    unit.timer = 1;
                    // Only a draw of 1 attacks, and the inner draw picks left or right. timer is
                    // set to 1 even when no attack happens.
                    switch (MathUtil.nextInt(1)) {
                        case 1:
                            switch (MathUtil.nextInt(1)) {
                                case 0:
                                    attackLeft(unit);
                                    break;
                                case 1:
                                    attackRight(unit);
                            }
                    }
                }
                break;
            case 31:
                if (offset > 76) {
                    unit.timer = 0;
                    unit.mode = 15;
                    break;
                }

                if (unit.timer == 1) {
                    clearAction(unit);
                    unit.timer = 0;
                    break;
                }

                if (unit.angle >= -45 && unit.angle <= 45 && unit.visible || unit.angle > 45 || unit.angle < -45) {
                    unit.timer = 1;
                    // Same as mode 30, except the draw covers a wider range while still only case
                    // 1 attacks.
                    switch (MathUtil.nextInt(2)) {
                        case 1:
                            switch (MathUtil.nextInt(1)) {
                                case 0:
                                    attackLeft(unit);
                                    break;
                                case 1:
                                    attackRight(unit);
                            }
                    }
                }
                break;
            case 40:
                // Starting from timer 0, this makes 11 forward steps (timer 0 to 10) before
                // returning to mode 15.
                steerForward(unit);
                if (unit.timer == 10) {
                    unit.timer = 0;
                    unit.mode = 15;
                } else {
                    ++unit.timer;
                }
                break;
            case 50:
                startFall(unit);
                unit.timer = 0;
                // With lightActive the unit restarts at mode 0. Otherwise, energy of 1 or less
                // steps forward via mode 40, and more energy re-enters attack mode 31.
                if (unit.energy <= 1 && !GameCanvas.lightActive) {
                    unit.mode = 40;
                } else if (!GameCanvas.lightActive) {
                    unit.mode = 31;
                } else {
                    unit.mode = 0;
                }
                break;
            case 100:
                // Plays three ticks of playHitEffect (timer 0, 1, 2); on the fourth tick the kill
                // score is added and mode 150 begins.
                if (unit.timer < 3) {
                    playHitEffect(unit);
                    ++unit.timer;
                    return;
                }

                unit.timer = 0;
                unit.mode = 150;
                if (GameCanvas.difficulty == 0) {
                    // killScores holds three entries per kind, one per difficulty. For example,
                    // kind 4 at difficulty 1 reads index 10 and adds killScores[10] * 10.
                    GameCanvas.score += GameCanvas.killScores[(unit.kind - 1) * 3] * 10;
                } else if (GameCanvas.difficulty == 1) {
                    GameCanvas.score += GameCanvas.killScores[(unit.kind - 1) * 3 + 1] * 10;
                } else {
                    GameCanvas.score += GameCanvas.killScores[(unit.kind - 1) * 3 + 2] * 10;
                }
                break;
            case 150:
                // Waits five ticks, then moves to mode 152 on the sixth.
                if (unit.timer < 5) {
                    ++unit.timer;
                    return;
                }

                unit.timer = 0;
                unit.mode = 152;
                break;
            case 152:
                unit.timer = 0;
                chooseNextKind(unit);
                return;
            case 200:
                return;
            // Counts 7 ticks, then waits until |distance| is at least 50 before reloading energy
            // and restarting at mode 0.
            case 210:
                if (unit.timer < 7) {
                    ++unit.timer;
                } else {
                    if (offset < 50) {
                        return;
                    }

                    resetEnergy(unit);
                }
        }

    }

    /**
     * State machine for kind 6. Mode 0 steps in reverse until within 76; then modes 28 and 30
     * alternate between choosing an attack and landing it, dropping back to 0 whenever the
     * distance exceeds 76. Damage only sets step 6 and returns to 28. Once energy is gone, the
     * unit scores, moves to mode 200 (which has no case here) and sets GameCanvas.state to 10.
     */
    public static final void runCombatAi(Unit unit) {
        int offset = Math.abs(unit.distance);
        switch (unit.mode) {
            case 0:
                steerReverse(unit);
                if (offset <= 76) {
                    unit.mode = 28;
                }
                break;
            case 28:
                if (offset > 76) {
                    unit.timer = 0;
                    unit.mode = 0;
                    break;
                }

                if (unit.timer == 1) {
                    clearAction(unit);
                    unit.timer = 0;
                    break;
                }

                if (unit.angle >= -45 && unit.angle <= 45 && unit.visible || unit.angle > 45 || unit.angle < -45) {
                    unit.timer = 1;
                    // On a draw of 1, chooseAttack sets step 2 or 4, and mode 30 lands the hit on
                    // the next tick.
                    switch (MathUtil.nextInt(1)) {
                        case 1:
                            chooseAttack(unit);
                            unit.mode = 30;
                    }
                }
                break;
            case 30:
                if (offset > 76) {
                    unit.timer = 0;
                    unit.mode = 0;
                    break;
                }

                continueAttack(unit);
                unit.mode = 28;
                break;
            case 50:
                startFall(unit);
                unit.timer = 0;
                unit.mode = 28;
                break;
            case 100:
                if (unit.timer < 3) {
                    playHitEffect(unit);
                    ++unit.timer;
                    return;
                }

                unit.timer = 0;
                unit.mode = 200;
                // Uses difficulty directly as the column offset into the three entries per kind.
                GameCanvas.score += GameCanvas.killScores[(unit.kind - 1) * 3 + GameCanvas.difficulty] * 10;
                GameCanvas.state = 10;
        }

    }

    /**
     * Alternates step between 0 and 1 (any other value restarts at 0) and moves at heading + angle
     * - 180, half a turn from steerForward. steerBackLeft and steerBackRight use 150 and 210,
     * which are 30 to either side of that.
     */
    public static final void steerReverse(Unit unit) {
        switch (unit.step) {
            case 0:
                unit.step = 1;
                break;
            case 1:
                unit.step = 0;
                break;
            default:
                unit.step = 0;
        }

        moveByAngle(unit, GameCanvas.heading + unit.angle - 180);
    }

    public static final void steerBackLeft(Unit unit) {
        switch(unit.step) {
            case 0:
                unit.step = 1;
                break;
            case 1:
                unit.step = 0;
                break;
            default:
                unit.step = 0;
        }

        moveByAngle(unit, GameCanvas.heading + unit.angle - 150);
    }

    public static final void steerBackRight(Unit unit) {
        switch(unit.step) {
            case 0:
                unit.step = 1;
                break;
            case 1:
                unit.step = 0;
                break;
            default:
                unit.step = 0;
        }

        moveByAngle(unit, GameCanvas.heading + unit.angle - 210);
    }

    /**
     * Same toggle on steps 2 and 3, moving at heading + angle.
     */
    public static final void steerForward(Unit unit) {
        switch(unit.step) {
            case 2:
                unit.step = 3;
                break;
            case 3:
                unit.step = 2;
                break;
            default:
                unit.step = 2;
        }

        moveByAngle(unit, GameCanvas.heading + unit.angle);
    }

    /**
     * enemyDamage has 12 entries per kind, four per difficulty. The left attack reads the first
     * two entries of a block and the right attack the last two. For example, kind 2 at difficulty
     * 2 reads indices 20 and 21 here.
     */
    public static final void attackLeft(Unit unit) {
        unit.step = 4;
        GameCanvas.triggerBlink();
        if (GameCanvas.difficulty == 0) {
            GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 1]);
        } else if (GameCanvas.difficulty == 1) {
            GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 4], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 5]);
        } else {
            GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 8], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 9]);
        }

        // Every landed hit clears GameCanvas.steerActive.
        GameCanvas.steerActive = false;
    }

    public static final void attackRight(Unit unit) {
        unit.step = 5;
        GameCanvas.triggerBlink();
        if (GameCanvas.difficulty == 0) {
            GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 2], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 3]);
        } else if (GameCanvas.difficulty == 1) {
            GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 6], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 7]);
        } else {
            GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 10], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 11]);
        }

        GameCanvas.steerActive = false;
    }

    /**
     * continueAttack advances the step 2 or 4 set here to 3 or 5 on the next attack tick.
     */
    public static final void chooseAttack(Unit unit) {
        switch (MathUtil.nextInt(1)) {
            case 0:
                unit.step = 2;
                return;
            case 1:
                unit.step = 4;
            default:
        }
    }

    public static final void continueAttack(Unit unit) {
        // A step other than 2 or 4 is left unchanged and takes the right-hand damage pair below.
        switch (unit.step) {
            case 2:
                unit.step = 3;
                break;
            case 4:
                unit.step = 5;
        }

        GameCanvas.triggerBlink();
        // Step 3 reads the first and fourth entries of the difficulty's four-entry block; step 5
        // reads the third and fourth.
        if (unit.step == 3) {
            if (GameCanvas.difficulty == 0) {
                GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 3]);
            } else if (GameCanvas.difficulty == 1) {
                GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 4], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 7]);
            } else {
                GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 8], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 11]);
            }
        } else if (GameCanvas.difficulty == 0) {
            GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 2], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 3]);
        } else if (GameCanvas.difficulty == 1) {
            GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 6], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 7]);
        } else {
            GameCanvas.hitPlayer(GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 10], GameCanvas.enemyDamage[(unit.kind - 1) * 12 + 11]);
        }

        GameCanvas.steerActive = false;
    }

    public static final void clearAction(Unit unit) {
        unit.step = 0;
    }

    public static final void startFall(Unit unit) {
        unit.step = 6;
    }

    /**
     * Cycles step through 7, 8 and 9 across mode 100's three ticks, and any other starting value
     * begins at 7. Kind 6 also vibrates and sets pendingDelay on each call.
     */
    public static final void playHitEffect(Unit unit) {
        if (unit.kind == 6) {
            SoundManager.vibrate(50, 1200);
            GameCanvas.pendingDelay = 1000;
        }

        switch (unit.step) {
            case 7:
                unit.step = 8;
                return;
            case 8:
                unit.step = 9;
                return;
            default:
                unit.step = 7;
        }
    }

    /**
     * Runs after the kill sequence and either turns the unit into a pickup of a new kind or keeps
     * it as an enemy. Kind 2 becomes pickup 3 or 4, or enters mode 210 and comes back later. Kinds
     * 3, 4 and 5 map to pickup kinds or park in mode 200. Any other kind matches no case and
     * becomes a pickup of its own kind.
     */
    public static final void chooseNextKind(Unit unit) {
        boolean shouldMove = true;
        switch (unit.kind) {
            case 2:
                switch (MathUtil.nextInt(3)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        unit.kind = 3;
                        break;
                    case 4:
                    case 5:
                    case 6:
                        unit.kind = 4;
                        break;
                    case 7:
                        shouldMove = false;
                        unit.mode = 210;
                }
                break;
            case 3:
                switch (MathUtil.nextInt(3)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        unit.kind = 10;
                        break;
                    case 4:
                    case 5:
                        unit.kind = 1;
                        break;
                    case 6:
                        unit.kind = 17;
                        break;
                    case 7:
                        shouldMove = false;
                        unit.mode = 200;
                        // Kills are counted here for parked units and at the end for converted
                        // ones; the mode-210 branch counts none.
                        ++GameCanvas.kills;
                }
                break;
            case 4:
                switch (MathUtil.nextInt(3)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        unit.kind = 1;
                        break;
                    case 4:
                    case 5:
                        unit.kind = 5;
                        break;
                    case 6:
                        unit.kind = 9;
                        break;
                    case 7:
                        shouldMove = false;
                        unit.mode = 200;
                        ++GameCanvas.kills;
                }
                break;
            case 5:
                switch (MathUtil.nextInt(4)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                        unit.kind = 2;
                        break;
                    case 4:
                    case 5:
                    case 6:
                    case 7:
                        unit.kind = 1;
                        break;
                    case 8:
                    case 9:
                        unit.kind = 14;
                        break;
                    case 10:
                    case 11:
                        unit.kind = 4;
                        break;
                    case 12:
                        unit.kind = 8;
                        break;
                    case 13:
                        unit.kind = 6;
                        break;
                    case 14:
                        unit.kind = 14;
                        break;
                    case 15:
                        shouldMove = false;
                        unit.mode = 200;
                        ++GameCanvas.kills;
                }
        }

        if (!shouldMove) {
            return;
        } else {
            // releaseTile runs while isEnemy is still true, so the cellInfo entry is cleared.
            // occupyTile then writes the id into cellSecond as a pickup.
            unit.releaseTile();
            unit.isEnemy = false;
            unit.visible = false;
            unit.occupyTile();
            ++GameCanvas.kills;
        }
    }

    /**
     * enemyEnergy uses the same three-per-kind layout as killScores. The unit then restarts from
     * mode 0 with timer 0.
     */
    public static final void resetEnergy(Unit unit) {
        if (GameCanvas.difficulty == 0) {
            unit.energy = GameCanvas.enemyEnergy[(unit.kind - 1) * 3];
        } else if (GameCanvas.difficulty == 1) {
            unit.energy = GameCanvas.enemyEnergy[(unit.kind - 1) * 3 + 1];
        } else {
            unit.energy = GameCanvas.enemyEnergy[(unit.kind - 1) * 3 + 2];
        }

        unit.timer = 0;
        unit.mode = 0;
    }

    // Moves on a grid of 64-unit tiles, 32 tiles per row; -2 cells are walls kept 26 units away
    public static final void moveByAngle(Unit unit, int angle) {
        // Cell index is row * 32 + column. For example, x 200 and y 130 give column 3, row 2 and
        // cell 67.
        int tileX = unit.x >> 6;
        int tileY = unit.y >> 6;
        // The probe uses the same displacement (cos or sin times 10, shifted right by 20) as the
        // moves below, so the tile checked is the tile entered.
        int nextTileX = (unit.x + (MathUtil.cos(angle) * 10 >> 20)) >> 6;
        int nextTileY = (unit.y + (MathUtil.sin(angle) * 10 >> 20)) >> 6;

        // A cell blocks when it holds neither -1 nor this unit's id. The diagonal target, the
        // horizontal neighbour and the vertical neighbour are all tested.
        if ((GameCanvas.cellInfo[(nextTileY * 32) +
            nextTileX] != -1 && GameCanvas.cellInfo[(nextTileY * 32) +
            nextTileX] != unit.id) ||
            (GameCanvas.cellInfo[(tileY * 32) + nextTileX] != -1 && GameCanvas.
            cellInfo[(tileY * 32) + nextTileX] != unit.id) ||
            (GameCanvas.cellInfo[(nextTileY * 32) +
            tileX] != -1 && GameCanvas.cellInfo[(nextTileY * 32) + tileX] !=
            unit.id)) {
            // When blocked, the unit slides along one axis. It moves in y only if the horizontal
            // neighbour is blocked and the vertical one is free; it moves in x only when the
            // horizontal neighbour is free. If both are blocked, it does not move.
            if ((GameCanvas.cellInfo[(tileY * 32) + nextTileX] != -1 &&
                GameCanvas.cellInfo[(tileY * 32) +
                nextTileX] != unit.id)) {
                if (!(GameCanvas.cellInfo[(nextTileY * 32) + tileX]
                     != -1 &&
                     GameCanvas.cellInfo[(nextTileY * 32) +
                     tileX] != unit.id)) {
                    // Each move releases the old tile first and occupies the new one afterwards,
                    // so the grid never holds the id in two cells.
                    unit.releaseTile();
                    unit.y += MathUtil.sin(angle) * 10 >> 20;
                    unit.occupyTile();
                }
            } else {
                unit.releaseTile();
                unit.x += MathUtil.cos(angle) * 10 >> 20;
                unit.occupyTile();
            }
        } else {
            unit.releaseTile();
            unit.x += MathUtil.cos(angle) * 10 >> 20;
            unit.y += MathUtil.sin(angle) * 10 >> 20;
            unit.occupyTile();
        }

        // Clamping uses the tile the unit started in. For example, with tileY 2 and a wall above,
        // y 140 is 12 past the tile top at 128 and is pushed to 154.
        if ((GameCanvas.cellInfo[((tileY - 1) * 32) + tileX] ==
             -2 && ((unit.y) - (tileY * 64)) < 26)) {
            unit.y = (tileY * 64) + 26;
        } else

        if ((GameCanvas.cellInfo[((tileY + 1) * 32) + tileX] == -2 &&
            (((tileY + 1) * 64) - (unit.y)) < 26)) {

            unit.y = ((tileY + 1) * 64) - 26;
        }

        // The same margin applies to wall cells left and right of the starting tile.
        if ((GameCanvas.cellInfo[(tileY * 32) + tileX - 1] ==
             -2 && ((unit.x) - (tileX * 64)) < 26)) {
            unit.x = (tileX * 64) + 26;
        } else

        if ((GameCanvas.cellInfo[(tileY * 32) + tileX + 1] == -2 &&
            ((((tileX + 1) * 64) - (unit.x) < 26)))) {
            unit.x = ((tileX + 1) * 64) - 26;
        }
    }

    /**
     * Enemies overwrite their cellInfo entry. Pickups claim a cellSecond entry only if it is empty
     * (-1), so the first pickup in a tile keeps it.
     */
    public final void occupyTile() {
        int tileX = this.x >> 6;
        int tileY = this.y >> 6;
        if (this.isEnemy) {
            GameCanvas.cellInfo[(tileY * 32) + tileX] = this.id;
            return;
        }

        if (GameCanvas.cellSecond[(tileY * 32) + tileX] == -1) {
            GameCanvas.cellSecond[(tileY * 32) + tileX] = this.id;
        }

    }

    /**
     * Resets the entry in the grid that matches the current isEnemy to -1, so it must be called
     * before isEnemy or the position changes.
     */
    public final void releaseTile() {
        int tileX = this.x >> 6;
        int tileY = this.y >> 6;
        if (this.isEnemy) {
            GameCanvas.cellInfo[(tileY * 32) + tileX] = -1;
            return;
        }

        GameCanvas.cellSecond[(tileY * 32) + tileX] = -1;
    }
}
