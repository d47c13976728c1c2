/*
 * Models one car in a race, driven either by the player or by simple AI, on a track made of
 * segments of 256 offset units. Instances come only from the 20-slot static pool. loadCarFrames
 * marks a racer as the player and setSprite marks it as AI, which decides whether update runs
 * updatePlayer or updateAi. Each path moves the car, counts laps at segment 6, runs the bump check
 * and the pit stop state machine, and then update rebuilds position and distance. The racer reads
 * and writes shared RaceView state such as racers, player, the finish counters and the camera.
 */
import javax.microedition.lcdui.Graphics;

public class Racer {
    private int maxSpeed;
    private int acceleration;
    private int braking;
    private int steering;
    private int pitFactor;
    private int targetSpeed;
    private short[] gearAcceleration;
    public int segment;
    public int segmentsTravelled;
    /**
     * Track position scaled by 2000, as (segment * 256 + segmentOffset) * 2000, so it wraps to a
     * low value each lap.
     */
    public int position;
    /**
     * Same scaling as position but built on segmentsTravelled, so it keeps growing across laps and
     * can be compared between racers.
     */
    public int distance;
    /**
     * Progress inside the current segment, from 0 to about 256, carried into the next segment once
     * it passes 256.
     */
    public int segmentOffset;
    public int lateral;
    /**
     * Held with four extra fraction bits: 0..4095 here corresponds to 0..255 in roadAngle units.
     */
    public int heading;
    public int targetHeading;
    public int relativeAngle;
    public int tilt;
    public int steer;
    public int speed;
    public int roadAngle;
    public int fuel;
    public int gear;
    public int rpm;
    public int laps;
    public int lapTime;
    public int bestLap;
    public int pitState;
    public int pitTimer;
    public boolean pitted;
    public boolean outOfFuel;
    public boolean beforeStart;
    public int bumpTimer;
    public int shake;
    public int finishPlace;
    public int pitThreshold;
    public int targetLateral;
    public int pitDelay;
    /**
     * Fixed-point multiplier on maxSpeed for the AI rubber band, where 256 means 1.0.
     */
    public int speedScale;
    public int slowUntil;
    public int bumpedIndex;
    public int index;
    public int controlType;
    public int carsAhead;
    public int startIndex;
    public int keys;
    private ImageFrames carFrames;
    /**
     * Static, so the cache check in loadCarFrames compares against the last type loaded by any
     * racer.
     */
    private static int carFramesType = -1;
    private ImageFrames sprite;
    public boolean enabled;
    // rows: acceleration, top speed, braking, steering, pit time factor
    private static final short[][] aiStats = new short[][]{{0, 70, 90, 110, 130, 150}, {0, 2500, 3000, 3000, 3500, 3500}, {0, 100, 150, 200, 250, 300}, {0, 280, 340, 400, 460, 500}, {0, 10, 9, 8, 7, 6}};
    /**
     * Same row order as aiStats, and read by applyTable as table[row][statLevel].
     */
    private static final short[][] playerStats = new short[][]{{0, 110, 120, 130, 140, 150}, {0, 3000, 3250, 3250, 3500, 3500}, {0, 500, 500, 600, 600, 600}, {0, 560, 570, 580, 590, 500}, {0, 7, 7, 7, 7, 7}};
    // acceleration per gear
    private static final short[][] gearAccelerationTable = new short[][]{{250, 250, 160, 130, 110, 87, 65, 46}, {260, 260, 170, 135, 113, 89, 67, 47}, {270, 270, 180, 140, 115, 91, 68, 48}, {280, 280, 190, 145, 117, 93, 69, 49}, {290, 290, 200, 150, 120, 95, 70, 50}};
    // lower speed bound of each gear
    private static final short[] gearSpeeds = new short[]{3500, 3000, 2500, 2250, 2000, 1500, 1000, 0};
    /**
     * Filled once by the static block. A racer's index equals its slot, which lets checkBump reach
     * the car it hit through this array.
     */
    public static Racer[] pool = new Racer[20];

    private Racer() {
    }

    public void loadCarFrames(int carType) {
        // Returning early also skips the controlType change and the sharing loop below.
        if (this.carFrames != null && carType == carFramesType) {
            return;
        }
        if (RaceView.loadStage < 2) {
            if (this.carFrames != null) {
                this.carFrames.release();
            }
            carFramesType = carType;
            // The frames are built between loadData and releaseData, with the offset chosen for
            // this car type and reset afterwards.
            PngCanvas.loadData("/car");
            ImageFrames.selectOffset(3 + carType);
            this.carFrames = ImageFrames.createFrames(3);
            ImageFrames.addFrame(this.carFrames, 0, 0, 0);
            ImageFrames.addFrame(this.carFrames, 1, 1, 8192);
            ImageFrames.addFrame(this.carFrames, 2, 1, 0);
            ImageFrames.resetOffset();
            PngCanvas.releaseData();
        }
        // Marks this racer as player driven, so update routes it to updatePlayer.
        this.controlType = 1;
        int i = 0;
        // Every racer in RaceView.racers ends up holding the same frames reference.
        while (i < RaceView.racers.length) {
            RaceView.racers[i].carFrames = this.carFrames;
            ++i;
        }
    }

    public void setSprite(ImageFrames imageFrames) {
        this.sprite = imageFrames;
        // Type 0 routes update to updateAi, and drawing uses this per-racer sprite.
        this.controlType = 0;
    }

    public void setStartPosition(int startIndex, boolean player) {
        this.startIndex = startIndex;
        // Two start slots share one team's stats, so slots 4 and 5 both read TEAM_STATS[2].
        this.applyTable(player ? playerStats : aiStats, RaceView.TEAM_STATS[startIndex / 2]);
        if (!player) {
            this.maxSpeed = aiStats[1][RaceView.TEAM_STATS[startIndex / 2][6]];
            // AI top speed comes from stats entry 6, then a random amount between -750 and 750 is
            // added and the result is capped at 3250. For example, level 3 gives 3000, and +500
            // gives 3500, which is capped to 3250.
            this.maxSpeed = Math.min(3250, this.maxSpeed + GameController.randomRange(-750, 750));
        }
    }

    private void applyTable(short[][] table, byte[] stats) {
        // The gear row is stats[1] - 1, so stats[1] must be 1 to 5 to match the five rows of the
        // gear table.
        this.gearAcceleration = gearAccelerationTable[stats[1] - 1];
        this.acceleration = table[0][stats[1]];
        this.maxSpeed = table[1][stats[2]];
        this.braking = table[2][stats[3]];
        this.steering = table[3][stats[4]];
        this.pitFactor = table[4][stats[5]];
    }

    public int getPosition() {
        // A racer that finished without running dry reports a fixed spot: segment 6 with offset 0
        // gives (6 * 256) * 2000 = 3,072,000, matching getSegment and getSegmentOffset.
        return this.finishPlace >= 0 && !this.outOfFuel ? 3072000 : this.position;
    }

    public int getSegment() {
        return this.finishPlace >= 0 && !this.outOfFuel ? 6 : this.segment;
    }

    public int getSegmentOffset() {
        return this.finishPlace >= 0 && !this.outOfFuel ? 0 : this.segmentOffset;
    }

    public void reset(int startPosition, int lane) {
        // startPosition holds the segment and the in-segment offset, so 1290 becomes segment 5
        // with offset 10.
        this.segment = startPosition / 256;
        this.segmentOffset = startPosition % 256;
        // Starting segmentsTravelled at the segment keeps distance equal to position on the first
        // lap.
        this.segmentsTravelled = this.segment;
        // Lane is scaled by 30, and the drawing code divides lateral by 30 again before looking up
        // the road span.
        this.lateral = 30 * lane;
        this.roadAngle = RaceView.segmentAngle(this.segment);
        this.heading = this.roadAngle << 4;
        this.targetHeading = this.roadAngle;
        this.speed = 0;
        this.relativeAngle = 0;
        this.tilt = 0;
        this.steer = 0;
        // While this is true, the first pass over segment 6 starts the race instead of counting a
        // lap.
        this.beforeStart = true;
        this.targetLateral = this.lateral;
        this.laps = 0;
        this.fuel = RaceView.MAX_FUEL;
        // Starting fuel threshold for AI pit stops, recomputed by updateAi after the first lap.
        this.pitThreshold = 800;
        this.gear = 0;
        this.rpm = 0;
        this.lapTime = 0;
        this.bestLap = 0;
        this.finishPlace = -1;
        this.pitted = false;
        this.pitState = 0;
        this.bumpTimer = 0;
        this.slowUntil = 0;
        this.speedScale = 256;
        this.outOfFuel = false;
    }

    private void subtractOffset(int amount) {
        this.segmentOffset -= amount;
        // Moves back only within the current segment and stops at 0, never crossing into the
        // previous one.
        if (this.segmentOffset < 0) {
            this.segmentOffset = 0;
        }
    }

    private boolean checkBump(int dt) {
        // A new bump is looked for only when no bump is running, outside time trial and outside
        // the pit.
        if (this.bumpTimer == 0 && !RaceView.timeTrial && this.pitState == 0) {
            int n = this.carsAhead;
            // Scans the first carsAhead entries of RaceView.racers from the highest index down,
            // and the first match ends the scan.
            while (n-- > 0) {
                Racer racer = RaceView.racers[n];
                this.bumpedIndex = racer.index;
                if (racer.bumpTimer <= 0 && racer.pitState == 0) {
                    // The difference is shifted before abs, so the cars count as side by side when
                    // (difference >> 8) lies strictly between -5 and 5.
                    boolean sameLane = Math.abs(this.lateral - racer.lateral >> 8) < 5;
                    // The other car must be ahead by less than 333 << 8 = 85248 distance units,
                    // which is about 42 offset units or one sixth of a segment.
                    boolean closeBehind = racer.distance > this.distance && racer.distance - this.distance >> 8 < 333;
                    if (sameLane && closeBehind) {
                        int extra = GameController.nextRandomBelow(40);
                        // A faster car stays bumped longer. For example, speed 2000 with maxSpeed
                        // 3000 gives 30 + 46 plus a random value below 40.
                        this.bumpTimer = 30 + this.speed * 70 / this.maxSpeed + extra;
                        if (this.controlType == 1 && MenuEntry.savedValues[0] == 2) {
                            Sound.play(5, false);
                        }
                        int segmentDelta = racer.segment - this.segment;
                        // Snaps this car onto the other car's spot, keeping segmentsTravelled in
                        // step, then drops it 51 units behind and cuts speed to three fifths (2000
                        // becomes 1200).
                        this.segment = racer.segment;
                        this.segmentOffset = racer.segmentOffset;
                        this.segmentsTravelled += segmentDelta;
                        this.subtractOffset(51);
                        this.speed *= 3;
                        this.speed /= 5;
                        break;
                    }
                }
            }
        }
        if (this.bumpTimer > 0) {
            // While the bump lasts, the car that was hit gains dt / 32 speed and is held at 1500
            // or more, while this car slides back dt / 30 per frame and shakes.
            Racer.pool[this.bumpedIndex].speed = Math.max(Racer.pool[this.bumpedIndex].speed + dt / 32, 1500);
            this.subtractOffset(dt / 30);
            this.bumpTimer -= dt;
            this.shake = PngCanvas.blinkState ? -2 : 2;
            return true;
        }
        if (this.bumpTimer < 0) {
            // Clears any overshoot so that the zero test above can start a new scan next frame.
            this.bumpTimer = 0;
        }
        return false;
    }

    private int steerTowards(int target, int deadZone, int dt) {
        int delta = target - this.lateral;
        // Inside the dead zone the car does not move. Outside it, the car moves at most dt << 3
        // toward the target. For example, with dt 40, lateral 0 and target 8704 the step is 320.
        if (Math.abs(delta) > deadZone) {
            int sign = GameController.signOf(delta);
            int step = Math.min(dt << 3, delta * sign) * sign;
            this.lateral += step;
            return step;
        }
        return 0;
    }

    public void update(int dt) {
        if (this.controlType == 0) {
            this.updateAi(dt);
        } else {
            this.updatePlayer(dt);
        }
        // Segment 3 at offset 128 gives (768 + 128) * 2000 = 1,792,000.
        this.position = (this.segment << 8) + this.segmentOffset;
        this.position *= 2000;
        this.distance = (this.segmentsTravelled << 8) + this.segmentOffset;
        this.distance *= 2000;
    }

    public void updateAi(int dt) {
        if (RaceView.countdown > 0) {
            return;
        }
        this.lapTime += dt;
        // Can store -1 when no pit stop is running.
        this.keys = this.updatePitStop(dt);
        int gap = RaceView.player.distance - this.distance;
        // rubber band: speed up when far behind the player, slow down when far ahead
        if (gap > 3072000) {
            // The thresholds are in distance units. 3,072,000 is six segments behind the player,
            // 1,536,000 is three segments ahead and 512,000 is one segment. A slowed car returns
            // to normal once it is less than one segment ahead, and a boosted car only once it is
            // more than one segment ahead.
            this.speedScale = 435;
        } else if (gap < -1536000) {
            this.speedScale = 128;
        } else if (this.speedScale == 128 && gap > -512000) {
            this.speedScale = 256;
        } else if (this.speedScale == 435 && gap < -512000) {
            this.speedScale = 256;
        }
        // 435 / 256 is about 1.7 times maxSpeed and 128 is half, so maxSpeed 3000 gives targets of
        // 5097 or 1500.
        this.targetSpeed = this.maxSpeed * this.speedScale >> 8;
        int accel = dt * this.acceleration >> 9;
        this.speed = Math.min(this.speed + accel, this.targetSpeed);
        // A car that is being bumped or standing still uses no fuel and does not move this frame.
        if (this.checkBump(dt) || this.speed == 0) {
            return;
        }
        --this.fuel;
        if (this.fuel < 0) {
            this.fuel = 0;
        }
        if (this.pitState == 1) {
            // Heads for the pit lane with no dead zone, and updatePitStop treats lateral 7680 or
            // more as having arrived.
            this.steerTowards(8704, 0, dt);
        } else if (this.pitState == 0) {
            this.steerTowards(this.targetLateral, 1920, dt);
            if (this.slowUntil == 0) {
                // When a turn lies ahead, the AI marks a point three segments on. Until it reaches
                // that point it loses dt speed per frame, but not below 1500 and never rises
                // because of this rule.
                if (RaceView.upcomingTurn(this.segment) != 0) {
                    this.slowUntil = this.distance + 1536000;
                }
            } else if (this.distance < this.slowUntil) {
                this.speed = Math.max(this.speed - dt, Math.min(this.speed, 1500));
            } else {
                this.slowUntil = 0;
            }
        }
        // Beyond 8192 either side the car is off the road edge and bleeds speed down to 1500.
        if (Math.abs(this.lateral) >= 8192 && this.speed > 1500) {
            this.speed = Math.max(this.speed - dt, 1500);
        }
        if (this.pitState < 2) {
            // The car stands still while stopped in the pit. At speed 3000 it gains 40 units per
            // frame, so a segment takes about seven frames.
            this.segmentOffset += this.speed / 75;
        }
        if (this.segmentOffset > 256) {
            this.segmentOffset -= 256;
            this.segment++;
            ++this.segmentsTravelled;
            // The segment index wraps to 0 at segmentCount, while segmentsTravelled keeps counting
            // so distance stays monotonic.
            if (this.segment == RaceView.segmentCount) {
                this.segment = 0;
            }
            if (this.segment == 6) {
                if (!this.beforeStart) {
                    ++this.laps;
                    this.pitted = false;
                    if (this.laps == 1) {
                        // The pit threshold becomes the fuel used on lap one times 17/16. For
                        // example, 1600 used gives 1700, so the car pits when less than about one
                        // lap's fuel is left.
                        this.pitThreshold = (RaceView.MAX_FUEL - this.fuel) * 17 >> 4;
                    }
                    this.lapTime -= GameController.nextRandomBelow(50);
                    if (this.bestLap > this.lapTime || this.bestLap == 0) {
                        this.bestLap = this.lapTime;
                    }
                    this.lapTime = 0;
                    // A finish place is given once, when lapCount is reached, and not in game mode
                    // 2.
                    if (this.laps == RaceView.lapCount && RaceView.gameMode != 2 && this.finishPlace < 0) {
                        this.finishPlace = RaceView.finishedCount++;
                    }
                } else {
                    this.beforeStart = false;
                }
            }
        }
    }

    public void updatePlayer(int dt) {
        if (RaceView.countdown > 0) {
            this.keys = 0;
        } else if (this.pitState != 0) {
            int pitKeys = this.updatePitStop(dt);
            // The pit state machine's keys override the player's own input while a stop is
            // running.
            if (pitKeys >= 0) {
                this.keys = pitKeys;
            }
        }
        this.shake = 0;
        if (RaceView.countdown == 0) {
            // The lap clock runs only after the countdown ends.
            this.lapTime += dt;
        }
        boolean notSteering = true;
        // Bit 1 steers one way and bit 2 the other. Tilt moves at once, but heading and steer
        // change only while the car is moving, and targetHeading wraps within 0..4095.
        if ((this.keys & 1) != 0) {
            this.tilt = Math.max(-500, this.tilt - dt);
            if (this.speed > 0) {
                this.steer = Math.max(-500, this.steer - dt);
                this.targetHeading -= dt * this.steering >> 8;
                if (this.targetHeading < 0) {
                    this.targetHeading += 4096;
                }
                notSteering = false;
            }
        } else if ((this.keys & 2) != 0) {
            this.tilt = Math.min(500, this.tilt + dt);
            if (this.speed > 0) {
                this.steer = Math.min(500, this.steer + dt);
                this.targetHeading += dt * this.steering >> 8;
                if (this.targetHeading >= 4096) {
                    this.targetHeading -= 4096;
                }
                notSteering = false;
            }
        } else {
            int step = Math.min(dt, Math.abs(this.steer));
            this.steer += (this.steer < 0 ? step : -step);
            // With no steering key, steer relaxes toward 0 by up to dt and the target heading
            // snaps to the current heading, so turning stops.
            this.targetHeading = this.heading;
        }
        if (this.pitState != 0) {
            // Steering inputs inside the pit do not reduce acceleration.
            notSteering = true;
        }
        // keep the target heading within 40 units of the road direction
        int offRoad = GameController.wrappedDiff(this.targetHeading >> 4, this.roadAngle);
        if (Math.abs(offRoad) > 40) {
            if (offRoad > 0) {
                // The clamp works in 0..255 units and scales back by 16. For example, roadAngle 10
                // gives (-30 & 0xFF) = 226, so the target becomes 3616.
                this.targetHeading = (this.roadAngle - 40 & 0xFF) << 4;
            } else {
                this.targetHeading = (this.roadAngle + 40 & 0xFF) << 4;
            }
        }
        // The heading moves by 4/3 of the gap to the target, capped at 56 per frame whatever dt
        // is. A gap of 16 units (256 raw) moves it 56.
        int turn = GameController.wrappedDiff(this.heading >> 4, this.targetHeading >> 4) << 4;
        int turnStep = Math.min(Math.abs(turn) * 4 / 3, 56) * GameController.signOf(turn);
        this.heading += turnStep;
        if (this.heading < 0) {
            this.heading += 4096;
        } else if (this.heading >= 4096) {
            this.heading -= 4096;
        }
        this.relativeAngle = GameController.wrappedDiff(this.heading >> 4, this.roadAngle);
        boolean accelerating = false;
        boolean slowing = false;
        // Releasing the accelerate bit brakes at the same rate as the brake bit. The slowing flag
        // is set only if speed is still above 0.
        if ((this.keys & 8) != 0 || (this.keys & 4) == 0) {
            this.speed -= dt * this.braking >> 8;
            if (this.speed < 0) {
                this.speed = 0;
            } else {
                slowing = true;
            }
        } else {
            if (this.outOfFuel) {
                this.speed = Math.max(this.speed - dt * 2, 0);
            } else {
                // Uses the per-gear value for the gear found on the previous frame.
                this.acceleration = this.gearAcceleration[this.gear];
                int accel = dt * this.acceleration >> 9;
                if (!notSteering) {
                    if (this.speed > 2500) {
                        // While steering, acceleration is halved, and above speed 2500 it becomes
                        // a deceleration of one third.
                        accel = -accel / 3;
                    } else {
                        accel /= 2;
                    }
                }
                this.speed = Math.min(this.speed + accel, this.maxSpeed);
            }
            accelerating = true;
        }
        // Fuel drops by one per moving frame, not by dt.
        if (this.speed != 0) {
            this.fuel = Math.max(0, this.fuel - 1);
            if (this.fuel == 0 && !this.outOfFuel && RaceView.gameMode != 2 && this.finishPlace < 0) {
                this.outOfFuel = true;
                RaceView.retiredCount++;
                // Running dry retires the racer with a place counted from the back. With 8 racers,
                // the first to retire gets place 7.
                this.finishPlace = RaceView.racerCount - RaceView.retiredCount;
            }
            // Splits speed into forward and sideways parts using the table entry for relativeAngle
            // and the one a quarter turn (64) later. The sideways part is negated and divided by
            // 3.
            int cos = GameController.sinTable[64 + (this.relativeAngle & 0xFF)] >> 2;
            int sin = GameController.sinTable[this.relativeAngle & 0xFF] >> 2;
            int forward = cos * this.speed >> 8;
            int sideways = -(sin * this.speed >> 8) / 3;
            if (Math.abs(this.lateral + sideways) >= 8192) {
                this.shake = PngCanvas.blinkState ? -1 : 1;
                if (this.speed > 1500) {
                    slowing = true;
                    this.speed = Math.max(this.speed - dt * 2, 1500);
                }
            }
            // Advance is at least dt / 10, so a car pointing across the road still creeps forward.
            int advance = Math.max(forward / 75, dt / 10);
            // Past 8704 the sideways movement is dropped, which keeps the car from going further
            // out.
            if (Math.abs(this.lateral + sideways) > 8704) {
                sideways = 0;
                if (this.speed > 1500) {
                    slowing = true;
                    this.speed = Math.max(this.speed - dt * 2, 1500);
                }
            }
            this.segmentOffset += advance;
            this.lateral += sideways;
            if (this.segmentOffset > 256) {
                this.segmentOffset -= 256;
                this.segment++;
                ++this.segmentsTravelled;
                if (this.segment == RaceView.segmentCount) {
                    this.segment = 0;
                }
                // The road direction is refreshed per segment, since the heading clamp depends on
                // it.
                this.roadAngle = RaceView.segmentAngle(this.segment);
                if (this.segment == 6) {
                    if (!this.beforeStart) {
                        ++this.laps;
                        this.pitted = false;
                        this.lapTime -= GameController.nextRandomBelow(50);
                        if (this.bestLap > this.lapTime || this.bestLap == 0) {
                            this.bestLap = this.lapTime;
                        }
                        this.lapTime = 0;
                        if (this.laps == RaceView.lapCount && RaceView.gameMode != 2 && this.finishPlace < 0) {
                            this.finishPlace = RaceView.finishedCount++;
                        }
                    } else {
                        this.beforeStart = false;
                    }
                }
            }
            // Bumps are only checked while the car is moving.
            if (this.checkBump(dt)) {
                slowing = true;
            }
        }
        int newGear = 7;
        short threshold = 0;
        int g;
        // Counts down from gear 7 for each threshold the speed does not exceed. Speed 2100 fails
        // 3000, 2500 and 2250 and passes 2000, giving gear 4 and rpm (100 << 8) / 250 = 102. Speed
        // 0 passes no threshold and gets gear 0.
        for (g = 1; g <= 7; ++g) {
            threshold = Racer.gearSpeeds[g];
            if (this.speed > threshold) break;
            --newGear;
        }
        if (newGear > 0) {
            this.rpm = (this.speed - threshold << 8) / (Racer.gearSpeeds[g - 1] - threshold);
        } else {
            this.rpm = 0;
        }
        if (this.controlType == 1) {
            if (slowing) {
                if (Sound.getCurrent() >= 0) {
                    Sound.stop();
                }
            } else if (accelerating && newGear > this.gear && MenuEntry.savedValues[0] == 2) {
                Sound.playEngine(1 + newGear / 2);
            }
        }
        // Stored after the comparison so the upshift test above sees the old gear.
        this.gear = newGear;
    }

    private void drawSprite(Graphics graphics, int x, int y) {
        // A finished racer is drawn as its sprite at the road span. A fogLevel of 0 picks the last
        // frame, since (255 * count) / 256 = count - 1, and higher values pick earlier frames.
        if (this.finishPlace >= 0) {
            short[] slice = RaceView.roadSpanAt(this.position, this.lateral / 30);
            if (slice == null) {
                return;
            }
            int frame = (256 - RaceView.fogLevel - 1) * this.sprite.getFrameCount() / 256;
            int spriteX = RaceView.spanX;
            int spriteY = slice[2] + (this.sprite.getFrameHeight(frame) >> 1);
            this.sprite.drawFrameBottomCentered(graphics, frame, spriteX, spriteY);
            return;
        }
        int drawX = x + this.shake;
        // Steer below 250 in size shows frame 0, and at -250 or -500 it shows frame 1 or 2.
        int direction = GameController.clamp(this.steer / 250, -1, 1);
        int frame = direction == 0 ? 0 : (direction < 0 ? 1 : 2);
        this.carFrames.drawFrameBottomCentered(graphics, frame, drawX, y);
    }

    public void paint(Graphics graphics) {
        // Camera offset eases a third of the way each frame toward the full offset in cockpit
        // view, or three quarters of it otherwise. Cockpit view then skips drawing the car.
        int offset = this.lateral * 500 / 60;
        int target = RaceView.cockpitView ? offset : offset * 3 / 4;
        RaceView.cameraOffset += (target - RaceView.cameraOffset) / 3;
        if (RaceView.cockpitView) {
            return;
        }
        this.drawSprite(graphics, RaceView.projectX(offset - RaceView.cameraOffset, 51200), 120);
    }

    public boolean isOnScreen() {
        short[] slice = RaceView.roadSpanAt(this.position, this.lateral / 30);
        if (slice == null) {
            return false;
        }
        int width = this.sprite.getFrameWidth(0);
        int height = this.sprite.getFrameHeight(0);
        int left = RaceView.spanX - (width >> 1);
        // Uses frame 0's size and the 128-pixel area: the sprite top must be above 128 and its
        // horizontal span must overlap 0..128.
        return slice[2] - (height >> 1) < 128 && left + width > 0 && left < 128;
    }

    public void paintIfVisible(Graphics graphics) {
        if (!this.enabled) {
            return;
        }
        short[] slice = RaceView.roadSpanAt(this.position, this.lateral / 30);
        if (slice == null) {
            return;
        }
        int frame = (256 - RaceView.fogLevel - 1) * this.sprite.getFrameCount() / 256;
        int spriteX = RaceView.spanX;
        int spriteY = slice[2] + (this.sprite.getFrameHeight(frame) >> 1);
        // Picks one frame further along when this car is ahead of the player by distance, if such
        // a frame exists.
        if (this.distance > RaceView.player.distance && frame + 1 < this.sprite.getFrameCount()) {
            ++frame;
        }
        this.sprite.drawFrameBottomCentered(graphics, frame, spriteX, spriteY);
    }

    // pit stop state machine; returns the keys to apply, or -1 when not in the pit lane
    private final int updatePitStop(int dt) {
        // Only AI cars start a stop. The car must be between segmentCount - 13 and segmentCount -
        // 3, unfinished, not yet pitted this lap, below its fuel threshold and before the final
        // lap. Entry is then delayed by 1000 plus 0..2047 time units.
        if (this.segment >= RaceView.segmentCount - 13 && this.segment <= RaceView.segmentCount - 3 && this.finishPlace < 0 && this.pitState == 0 && !this.pitted && this.controlType == 0 && this.fuel < this.pitThreshold && this.laps < RaceView.lapCount - 1 && this.pitDelay == 0) {
            this.pitDelay = 1000 + (GameController.nextRandom() & 0x7FF);
        }
        if (this.pitDelay > 0) {
            this.pitDelay -= dt;
            if (this.pitDelay <= 0) {
                this.pitState = 1;
                this.pitDelay = 0;
            }
        }
        // State 1 drives into the lane, 2 refuels while stopped, and 3 drives back out.
        if (this.pitState != 0) {
            int pitKeys = 0;
            switch (this.pitState) {
                case 1: {
                    // The player skips driving in and is placed in the pit at once.
                    if (this.lateral < 7680 && this.controlType == 0) {
                        // steer right and accelerate into the pit lane
                        pitKeys = 6;
                        break;
                    }
                    this.lateral = 7680;
                    this.pitted = true;
                    this.pitState = 2;
                    // Stop length scales with the pit factor, so a factor of 7 gives 7000.
                    this.pitTimer = this.pitFactor * 1000;
                    this.speed = 0;
                    this.heading = this.roadAngle << 4;
                    this.targetHeading = this.roadAngle;
                    this.lateral = 6144;
                    this.tilt = 0;
                    this.steer = 0;
                    if (this.controlType == 1) {
                        RaceView.cameraOffset = 64000;
                        RaceView.setCockpitView(true);
                    }
                    break;
                }
                case 2: {
                    this.pitTimer -= dt;
                    this.fuel += 16;
                    // Fuel rises 16 per frame. The stop ends when the tank reaches MAX_FUEL or the
                    // timer runs out. The player can also leave early by holding bit 0x10 after
                    // the first quarter: with factor 7, once the timer is below 5250.
                    if (this.fuel < RaceView.MAX_FUEL && (this.pitTimer >= this.pitFactor * 750 || this.controlType == 0 || (this.keys & 0x10) == 0) && this.pitTimer >= 0) {
                        break;
                    }
                    this.pitTimer = 0;
                    this.pitState = 3;
                    // The exit phase lasts 1250 time units.
                    this.pitTimer = 1250;
                    if (this.controlType == 1) {
                        RaceView.applyViewMode();
                    }
                    break;
                }
                case 3: {
                    this.pitTimer -= dt;
                    // steer left and accelerate out of the pit lane
                    pitKeys = 5;
                    // Racing resumes once the exit timer goes negative.
                    if (this.pitTimer < 0) {
                        this.pitState = 0;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            return pitKeys;
        }
        // -1 means no pit stop is running, and updatePlayer then keeps the player's own keys.
        return -1;
    }

    static {
        // Fills every slot when the class loads, so pool entries are never null and each index
        // equals its slot.
        for (int i = 0; i < 20; ++i) {
            Racer.pool[i] = new Racer();
            Racer.pool[i].index = i;
        }
    }
}
