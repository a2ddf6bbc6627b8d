/*
 * Moves an actor along routes written as two-character steps, walks or chases it toward a point,
 * plays timed action cycles, and draws a look overlay, a cue icon and a blink effect over it.
 * updateAnimation runs each frame and dispatches on actionState. Idle runs advanceRoute, which
 * picks the next entry of routeTable. Walk and move-to states step the actor and steer it with
 * steerToward. The cycle state runs updateCycle, and the route state runs runRouteStep, which
 * works through the steps that setRoute split out. startRoute, startChase and startCycle pause a
 * ScriptReader when they attach it and set it running again when the move or cycle completes.
 */
package unnamed;

import java.util.Vector;

public class RouteSprite extends Actor {
	/**
	 * Values stored into actionState by setState; updateAnimation switches on them to choose the
	 * per-frame behaviour.
	 */
	public static final byte STATE_IDLE = 0;
	public static final byte STATE_WALK = 1;
	public static final byte STATE_CYCLE = 10;
	public static final byte STATE_ROUTE = 30;
	public static final byte STATE_MOVE_TO = 40;

	public ScriptReader listener;

	public String resourceName;

	/**
	 * Paused when attached and set running once, then cleared, when a route ends or a chase
	 * reaches its target.
	 */
	private ScriptReader routeDoneListener;

	public boolean autoAlign;

	public boolean repeatRoute;

	/**
	 * Each entry is one direction letter plus one digit, split out by setRoute and indexed by
	 * stepIndex.
	 */
	private String steps[];

	private byte stepIndex;

	/**
	 * 1 means read the next step; 2 means move toward destX/destY until it is reached.
	 */
	private byte routeState;

	/**
	 * Direction the actor is turned back to when a route ends with repeatRoute set.
	 */
	private byte savedDirection;

	public byte lastDirection;

	public boolean routing;

	/**
	 * Holds pairs: the even slot is a route string and the odd slot is a byte[] of route indices
	 * that may follow it.
	 */
	public Vector routeTable;

	/**
	 * frameCounts[i] is the idle wait for route i; a negative value also makes the route walk back
	 * in reverse.
	 */
	public byte frameCounts[];

	/**
	 * Counts down only while idle, so it measures the pause between the end of one route and the
	 * choice of the next.
	 */
	private byte frameCounter;

	private byte routeIndex;

	/**
	 * True while the current route is the reversed copy. Starting true stops the first pass from
	 * reversing route 0 before it has been walked.
	 */
	private boolean reversing;

	private ScriptReader finishListener;

	private boolean chasing;

	public Animation cue;

	public Animation look;

	public byte lookAction;

	/**
	 * Finished runs still to play before the look is removed; 0 means endless.
	 */
	public byte lookRunsLeft;

	public short headHeight;

	public byte cycleAction;

	public byte waitTime;

	/**
	 * Frames spent idle since the last finished cycle; the cycle replays once it reaches waitTime.
	 */
	public byte waitCounter;

	public byte frameDelay;

	/**
	 * Remaining cycle runs; values of 100 or more are never decremented, so the cycle is endless.
	 */
	public byte cycles;

	public byte restAction;

	public boolean blinking;

	public byte blinkCounter;

	public byte blinkDuration;

	public boolean blinkForever;

	public RouteSprite(GameScene scene) {
		super(scene);
		resourceName = "";
		autoAlign = true;
		repeatRoute = true;
		reversing = true;
		headHeight = 0;
		blinkDuration = 10;
		category = 1;
	}

	public void setState(int state) {
		actionState = (byte) state;
	}

	public void setLook(Animation look, int action, int repeats) {
		this.look = look;
		// The look plays repeats+1 times. repeats = -1 leaves a count of 0, which never reaches
		// removal, so the look repeats forever.
		lookRunsLeft = (byte) (repeats + 1);
		if (this.look != null) {
			lookAction = (byte) action;
			this.look.setAction(0);
		}
	}

	public void updateLook(int x, int y) {
		look.update();
		if (hasDepth)
			look.paint( x, y - headHeight, depth);
		else
			look.paint( x, y - headHeight, y);
		// A finished look restarts with lookAction, and the count drops once per finished run.
		if (look.isFinished()) {
			look.setAction(lookAction);
			if (lookRunsLeft > 0) {
				lookRunsLeft--;
				if (lookRunsLeft <= 0) {
					look = null;
					lookRunsLeft = -1;
				}
			}
		}
	}

	public void paint(int px, int py) {
		// blinkCounter rises each paint and odd counts skip drawing. With blinkDuration 10 the
		// counts 1, 3, 5, 7, 9 and 11 are hidden. At count 11 blinking ends, or with blinkForever
		// the actor stops being drawn.
		if (blinking) {
			if (blinkCounter > blinkDuration) {
				if (blinkForever)
					return;
				blinking = false;
			}
			blinkCounter++;
			if (blinkCounter % 2 == 1)
				return;
		}
		if (hasDepth)
			ResourceLoader.draw(1, px, py + 4, 0x21, 0, depth);
		else
			ResourceLoader.draw(1, px, py + 4, 0x21, 0, py - 1);

		super.paint(px, py);

		// A look takes precedence over the cue; the cue shows only while idle and not the scene's
		// active NPC.
		if (look != null)
			updateLook(px, py);
		else if (actionState == STATE_IDLE && GameScene.activeNpc != this && cue != null)
			cue.paint( px, py - headHeight - 5, py);
	}

	public void updateAnimation() {
		if (cue != null)
			cue.update();
		super.updateAnimation();

		// moveUnblocked is read by steerToward; the route and move-to states set it true so
		// steering does not end those moves early.
		switch (actionState) {
		case STATE_IDLE:
			moveUnblocked = false;
			advanceRoute();
			break;
		case STATE_WALK:
			walkStep();
			steerToward(destX, destY);
			break;
		case STATE_CYCLE:
			updateCycle();
			break;
		case STATE_ROUTE:
			moveUnblocked = true;
			runRouteStep();
			break;
		case STATE_MOVE_TO:
			moveUnblocked = true;
			moveToStep();
			break;
		}
	}

	private void moveToStep() {
		switch (direction) {
		case DIRECTION_UP:
			setAction(6);
			yPos -= stepY;
			break;
		case DIRECTION_DOWN:
			setAction(4);
			yPos += stepY;
			break;
		case DIRECTION_LEFT:
			setAction(5);
			xPos -= stepX;
			break;
		case DIRECTION_RIGHT:
			setAction(7);
			xPos += stepX;
			break;
		}
		// moveToStep moves position directly without stage.moveObject, unlike walkStep. The
		// listener fires once steerToward has cleared chasing.
		steerToward(destX, destY);
		if (!chasing) {
			if (routeDoneListener != null) {
				routeDoneListener.setRunning(true);
				routeDoneListener = null;
			}
		}
	}

	public void updateCycle() {
		// startCycle sets waitCounter to waitTime, so the first run starts at once. After each
		// finished run with waitTime above 0, a rest pose is shown and the counter resets, giving
		// waitTime idle frames between runs. At cycles 0 nothing happens, but the state stays
		// STATE_CYCLE.
		if (cycles > 0) {
			if (waitCounter >= waitTime) {
				setAction(cycleAction);
				// finishListener resumes after the first finished run, not the last.
				if (animation.isFinished()) {
					if (cycles < 100)
						cycles--;
					if (finishListener != null) {
						finishListener.setRunning(true);
						finishListener = null;
					}
					if (waitTime > 0) {
						if (restAction >= 0)
							animation.setAction(restAction);
						else if (direction == DIRECTION_DOWN)
							setAction(0);
						else if (direction == DIRECTION_UP)
							setAction(2);
						else if (direction == DIRECTION_LEFT)
							setAction(1);
						else if (direction == DIRECTION_RIGHT)
							setAction(3);
						animation.delay = frameDelay;
						waitCounter = 0;
					}
				}
			} else {
				waitCounter++;
			}
		}
	}

	private void walkStep() {
		// Actions 4 to 7 are the moving poses for down, left, up and right; 0 to 3 are the
		// matching standing poses.
		switch (direction) {
		case DIRECTION_UP:
			setAction(6);
			stage.moveObject(this, 0, -stepY, false);
			break;
		case DIRECTION_DOWN:
			setAction(4);
			stage.moveObject(this, 0, stepY, false);
			break;
		case DIRECTION_LEFT:
			setAction(5);
			stage.moveObject(this, -stepX, 0, false);
			break;
		case DIRECTION_RIGHT:
			setAction(7);
			stage.moveObject(this, stepX, 0, false);
			break;
		}
	}

	public void advanceRoute() {
		// Each choice starts a route through setRoute, which switches to STATE_ROUTE, so this runs
		// again only after the route returns the actor to idle.
		if (routing && --frameCounter <= 0) {
			// Picks a random linked route; landing on the current index falls through to the
			// reverse-or-next logic.
			byte choices[] = (byte[]) routeTable.elementAt(routeIndex * 2 + 1);
			if (choices.length > 0) {
				byte next = choices[RandomUtil.nextInt(choices.length)];
				if (next != routeIndex) {
					routeIndex = next;
					setRoute((String) routeTable.elementAt(routeIndex * 2), -1);
					frameCounter = (byte) Math.abs(frameCounts[routeIndex]);
					reversing = false;
					return;
				}
			}
			// Example: frameCounts {5, -3}. Route 1 is walked forward, then walked reversed, and
			// then routeIndex wraps to 0.
			if (frameCounts[routeIndex] < 0 && !reversing) {
				// walk the same route backwards: reverse the step order and mirror each direction
				String route = (String) routeTable.elementAt(routeIndex * 2);
				StringBuffer buf = new StringBuffer();
				// i indexes each digit and i-1 its letter, walking pairs from the end: "U2R1"
				// becomes "L1D2". Lowercase letters come out uppercase.
				for (int i = route.length() - 1; i >= 0; i -= 2) {
					char dir = route.charAt(i - 1);
					switch (dir) {
					case 85:
					case 117:
						dir = 'D';
						break;
					case 68:
					case 100:
						dir = 'U';
						break;
					case 76:
					case 108:
						dir = 'R';
						break;
					case 82:
					case 114:
						dir = 'L';
						break;
					}
					buf.append(dir);
					buf.append(route.charAt(i));
				}
				setRoute(buf.toString(), -1);
				frameCounter = (byte) Math.abs(frameCounts[routeIndex]);
				reversing = true;
				return;
			}
			routeIndex++;
			if (routeIndex >= frameCounts.length) {
				routeIndex = 0;
			}
			setRoute((String) routeTable.elementAt(routeIndex * 2), -1);
			frameCounter = (byte) Math.abs(frameCounts[routeIndex]);
			reversing = false;
		}
	}

	public void runRouteStep() {
		if (routeState == 1) {
			// With repeatRoute the actor turns to savedDirection and takes its standing pose;
			// otherwise only the state changes.
			if (stepIndex >= steps.length) {
				if (repeatRoute) {
					direction = savedDirection;
					returnToIdle(true);
				} else {
					setState(STATE_IDLE);
				}
				if (routeDoneListener != null) {
					routeDoneListener.setRunning(true);
					// Category 3 actors restore the stage's default autoMove when their route
					// finishes.
					if (category == 3)
						GameScene.autoMove = stage.autoMoveDefault;
					routeDoneListener = null;
				}
				steps = null;
				return;
			}
			char dir = steps[stepIndex].charAt(0);
			// Subtracting 48 ('0') turns the digit into a tile count from 0 to 9.
			int dist = steps[stepIndex].charAt(1) - 48;
			if (dist < 0 || dist > 9) {
				MainCanvas.showText((new StringBuffer()).append("routeLogic step wrong:").append(steps[stepIndex])
						.toString());
				return;
			}
			// merge consecutive steps in the same direction into one move
			for (int step = stepIndex + 1; step < steps.length && steps[step].charAt(0) == dir; step++) {
				// "R2R3" becomes one move of 5 tiles. stepIndex is left on the last merged step,
				// which arrival then skips past. 'R' and 'r' are not merged, because the letters
				// differ.
				dist += steps[step].charAt(1) - 48;
				stepIndex++;
			}
			switch (dir) {
			case 85: // 'U'
			case 117: // 'u'
				// A zero distance only turns the actor. Without autoAlign the opposite moving pose
				// is shown and direction is left unchanged. When repeatRoute is false no pose is
				// set, but setRoute always sets it true.
				if (repeatRoute) {
					if (dist == 0) {
						if (autoAlign)
							setAction(2);
						stepIndex++;
					} else {
						if (autoAlign) {
							setAction(6);
							direction = DIRECTION_UP;
						} else {
							setAction(4);
						}
						// Distances are in 16-pixel tiles, so "U3" targets 48 pixels above.
						setDestination(xPos, yPos - dist * 16);
						routeState = 2;
					}
				} else if (dist == 0) {
					stepIndex++;
				} else {
					setDestination(xPos, yPos - dist * 16);
					routeState = 2;
				}
				break;

			case 68: // 'D'
			case 100: // 'd'
				if (repeatRoute) {
					if (dist == 0) {
						if (autoAlign)
							setAction(0);
						stepIndex++;
					} else {
						if (autoAlign) {
							setAction(4);
							direction = DIRECTION_DOWN;
						} else {
							setAction(6);
						}
						setDestination(xPos, yPos + dist * 16);
						routeState = 2;
					}
				} else if (dist == 0) {
					stepIndex++;
				} else {
					setDestination(xPos, yPos + dist * 16);
					routeState = 2;
				}
				break;

			case 76: // 'L'
			case 108: // 'l'
				if (repeatRoute) {
					if (dist == 0) {
						if (autoAlign)
							setAction(1);
						stepIndex++;
					} else {
						if (autoAlign) {
							setAction(5);
							direction = DIRECTION_LEFT;
						} else {
							setAction(7);
						}
						setDestination(xPos - dist * 16, yPos);
						routeState = 2;
					}
				} else if (dist == 0) {
					stepIndex++;
				} else {
					setDestination(xPos - dist * 16, yPos);
					routeState = 2;
				}
				break;

			case 82: // 'R'
			case 114: // 'r'
				if (repeatRoute) {
					if (dist == 0) {
						if (autoAlign)
							setAction(3);
						stepIndex++;
					} else {
						if (autoAlign) {
							setAction(7);
							direction = DIRECTION_RIGHT;
						} else {
							setAction(5);
						}
						setDestination(xPos + dist * 16, yPos);
						routeState = 2;
					}
				} else if (dist == 0) {
					stepIndex++;
				} else {
					setDestination(xPos + dist * 16, yPos);
					routeState = 2;
				}
				break;

			default:
				MainCanvas.showText((new StringBuffer()).append("routeLogic dir wrong:").append(steps[stepIndex])
						.toString());
				break;
			}
			// Kept so state 2 can put back the step's direction each frame after blocking code has
			// changed it.
			lastDirection = direction;
		} else if (routeState == 2) {
			// Each axis moves toward the target independently, so a step changes only one of them.
			direction = lastDirection;
			short savedX = xPos;
			short savedY = yPos;
			// Each axis moves by at most stepX or stepY per frame and is clamped to the
			// target so it never overshoots.
			if (xPos < destX)
				xPos = (short) Math.min(xPos + stepX, destX);
			else if (xPos > destX)
				xPos = (short) Math.max(xPos - stepX, destX);
			if (yPos < destY)
				yPos = (short) Math.min(destY, yPos + stepY);
			else if (yPos > destY)
				yPos = (short) Math.max(destY, yPos - stepY);

			// Blocking is checked only for actors driven by a route table.
			if (routing) {
				boolean collided = false;
				if (GameScene.activeNpc == this) {
					// Flipping the lowest bit of the player's direction turns this actor to face
					// the player.
					direction = (byte) (GameScene.player.direction ^ 1);
					collided = true;
				}
				// attackPlayer returning true while the player is not paused blocks the move;
				// otherwise the walking pose is refreshed and the direction saved.
				if (!(stage.player.paused || !GameScene.attackPlayer(this, stage.player)))
					collided = true;
				else {
					savedDirection = direction;
					if (direction == DIRECTION_DOWN)
						setAction(4);
					else if (direction == DIRECTION_UP)
						setAction(6);
					else if (direction == DIRECTION_LEFT)
						setAction(5);
					else if (direction == DIRECTION_RIGHT)
						setAction(7);
				}
				// blocked: undo this frame's move and stand still
				if (collided) {
					xPos = savedX;
					yPos = savedY;
					if (direction == DIRECTION_DOWN)
						setAction(0);
					else if (direction == DIRECTION_UP)
						setAction(2);
					else if (direction == DIRECTION_LEFT)
						setAction(1);
					else if (direction == DIRECTION_RIGHT)
						setAction(3);
				}
			}
			// The step completes only on exact arrival; the clamping above ensures that it
			// arrives.
			if (xPos == destX && yPos == destY) {
				stepIndex++;
				routeState = 1;
			}
		}
	}

	public void setListener(ScriptReader listener) {
		this.listener = listener;
	}

	public void setResourceName(String name) {
		resourceName = name;
	}

	/**
	 * Loads the script named by resourceName on first use; returns whether a listener received the
	 * message.
	 */
	public boolean sendMessage(String message) {
		if (listener == null && resourceName != null && !resourceName.equals(""))
			setListener(ResourceLoader.loadScript(resourceName));
		if (listener != null) {
			listener.start(message);
			return true;
		}
		return false;
	}

	/**
	 * completionListener must be non-null when wantListener is true, since it is paused
	 * immediately.
	 */
	public void startRoute(ScriptReader completionListener, String route, int endDirection, boolean wantListener,
			boolean align) {
		autoAlign = align;
		setRoute(route, endDirection);
		if (wantListener) {
			routeDoneListener = completionListener;
			routeDoneListener.setRunning(false);
		} else {
			routeDoneListener = null;
		}
	}

	/**
	 * The first call seeds frameCounter from this route's frame count. Each call appends the pair
	 * and grows frameCounts by one, copying the old counts.
	 */
	public void addRoute(String route, int frames, byte links[]) {
		if (routeTable == null) {
			routeTable = new Vector();
			frameCounts = new byte[0];
			frameCounter = (byte) Math.abs(frames);
		}
		routing = true;
		routeTable.addElement(route);
		routeTable.addElement(links);
		byte old[] = frameCounts;
		// Two vector slots per route, so size/2 is the route count.
		frameCounts = new byte[routeTable.size() / 2];
		System.arraycopy(old, 0, frameCounts, 0, old.length);
		frameCounts[frameCounts.length - 1] = (byte) frames;
	}

	private void setRoute(String route, int endDirection) {
		int len = route.length();
		// An odd-length route is rejected and the current steps are left unchanged.
		if (len % 2 != 0) {
			MainCanvas.showText((new StringBuffer()).append("setRoute wrong:").append(route).toString());
			return;
		}
		len /= 2;
		steps = new String[len];
		for (int i = 0; i < len; i++)
			steps[i] = route.substring(i * 2, i * 2 + 2);

		// An endDirection of -1 keeps the current direction as the one to face at the end.
		stepIndex = 0;
		routeState = 1;
		if (endDirection == -1)
			savedDirection = direction;
		else
			savedDirection = (byte) endDirection;
		// Any new route forces STATE_ROUTE and repeatRoute back on.
		setState(STATE_ROUTE);
		repeatRoute = true;
	}

	/**
	 * The chase ends within half a frame of the target on both axes, and x is corrected before y.
	 * With frameWidth 16, a gap of -8 steers right and a gap of -7 counts as arrived.
	 */
	private void steerToward(int x, int y) {
		if (chasing) {
			if (xPos - x <= -(frameWidth / 2))
				direction = DIRECTION_RIGHT;
			else if (xPos - x > frameWidth / 2)
				direction = DIRECTION_LEFT;
			else if (yPos - y <= -(frameHeight / 2))
				direction = DIRECTION_DOWN;
			else if (yPos - y > frameHeight / 2)
				direction = DIRECTION_UP;
			else {
				chasing = false;
				returnToIdle(true);
			}
			if (!moveUnblocked)
				returnToIdle(true);
		}
	}

	/**
	 * state is typically STATE_WALK or STATE_MOVE_TO; the listener stays paused until steerToward
	 * clears chasing.
	 */
	public void startChase(int state, int x, int y, ScriptReader listener) {
		chasing = true;
		setDestination(x, y);
		setState(state);
		routeDoneListener = listener;
		if (listener != null)
			listener.setRunning(false);
	}

	/**
	 * Without force, only a walking actor is stopped.
	 */
	public void returnToIdle(boolean force) {
		if (actionState == STATE_WALK || force) {
			setState(STATE_IDLE);
			if (direction == DIRECTION_DOWN)
				setAction(0);
			else if (direction == DIRECTION_UP)
				setAction(2);
			else if (direction == DIRECTION_LEFT)
				setAction(1);
			else if (direction == DIRECTION_RIGHT)
				setAction(3);
			waitTime = 0;
			// The head offset of the standing pose places the look and cue above the actor.
			headHeight = (short) animation.getOffset();
		}
	}

	/**
	 * Pixels moved per frame on each axis when walking or following a route.
	 */
	public void setStepSize(int stepX, int stepY) {
		this.stepX = (byte) stepX;
		this.stepY = (byte) stepY;
	}

	/**
	 * A delay below 1 is raised to 1; endAction below 0 falls back to the standing pose for the
	 * current direction.
	 */
	public void startCycle(int state, int action, int delay, int idleTime, int cycleCount, int endAction,
			ScriptReader listener) {
		if (delay <= 0)
			delay = 1;
		finishListener = listener;
		if (finishListener != null)
			finishListener.setRunning(false);
		waitTime = (byte) idleTime;
		cycleAction = (byte) action;
		// Starting at waitTime makes the first run begin without waiting.
		waitCounter = waitTime;
		frameDelay = (byte) delay;
		setAction(cycleAction);
		animation.delay = frameDelay;
		restAction = (byte) endAction;
		cycles = (byte) cycleCount;
		setState(state);
	}

	public void setCue(Animation anim, int action) {
		// An existing cue is replaced only by clearing it with null first.
		if (cue == null || anim == null) {
			cue = anim;
			if (cue != null)
				cue.setAction(action);
		}
	}

	/**
	 * Indices past the animation's action count are ignored, so missing poses leave the current
	 * one showing.
	 */
	public void setAction(int idx) {
		if (idx >= animation.getActionCount())
			return;
		animation.setAction(idx);
	}

	/**
	 * Restarts the blink from count 0 even if one is already running.
	 */
	public void startBlink(int duration, boolean blinkForever) {
		blinking = true;
		this.blinkForever = blinkForever;
		blinkDuration = (byte) duration;
		blinkCounter = 0;
	}
}
