/*
 * A Processing game in which each w, a, s or d press moves a black square one step and writes its
 * new position to positions1.txt, and a red square then takes one step toward it. On each start,
 * setup moves the saved runs up one slot, so up to nineteen earlier runs load as positions2 to
 * positions20. Each frame draw clamps the player, draws a fading ghost of every earlier run at the
 * current move count, draws the player, then moves and draws the enemy and tests for contact.
 * Contact closes the run file and stops the loop until 'r' resets the fields and calls setup
 * again. The nested classes keep no state of their own: index (moves this run), enemyMoves (a
 * one-shot step flag set by keyPressed), dead and startgame are shared fields.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.io.File;
import java.io.PrintWriter;

import processing.core.PApplet;
import processing.core.PGraphics;
import processing.core.PImage;

public class updownleftright extends PApplet {

	/**
	 * start plays when space is released and die plays on contact. music plays once from setup and
	 * is paused and rewound on death and on restart.
	 */
	AudioPlayer playerStart, playerDie, music;
	Minim minim;

	/**
	 * Writer for the current run's file, one "x,y" line per move. It is opened in setup and closed
	 * on contact and before a restart.
	 */
	PrintWriter output;

	PImage start, end;

	/**
	 * Lines of earlier runs, lines2 holding the newest. The null checks in DrawGhosts cover a slot
	 * that has no file yet.
	 */
	String[] lines2, lines3, lines4, lines5, lines6, lines7, lines8, lines9, lines10, lines11, lines12, lines13, lines14,
			lines15, lines16, lines17, lines18, lines19, lines20;

	/**
	 * Moves made in this run. It picks the row drawn from each ghost file and sets the enemy's
	 * speed.
	 */
	int index = 0;
	/**
	 * The display's size, set before the fields below as Processing 1.x set its own screen field.
	 */
	Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
	/**
	 * The division runs before the multiply, so a 1080-pixel screen gives 1080/10*8 = 864. That
	 * value is the side of the square window.
	 */
	int gameHeight = screen.height/10*8;
	/**
	 * With gameHeight 864, the player starts at (648, 432) and the enemy at (216, 432), 432 pixels
	 * apart.
	 */
	int rectX = PApplet.parseInt(gameHeight*0.75f);
	int rectY = gameHeight / 2;
	/**
	 * Integer division: 864/40 gives squares 21 pixels wide.
	 */
	int rectWidth = gameHeight / 40;
	int rectHeight = gameHeight / 40;
	int redrectX = PApplet.parseInt(gameHeight*0.25f);
	int redrectY = gameHeight / 2;
	/**
	 * 864/80 = 10. A player step is gridsize + 2 = 12 pixels.
	 */
	int gridsize = gameHeight / 80;
	/**
	 * While this is 1, the next draw covers the board with the start image and stops the loop.
	 */
	int startgame = 1;
	/**
	 * Set to 1 by Enemy on contact. It is the only state in which 'r' restarts, and it blocks
	 * space.
	 */
	int dead = 0;
	/**
	 * keyPressed sets this and Enemy.update clears it, so the enemy steps once per move key, not
	 * once per frame.
	 */
	int enemyMoves = 0;
	/**
	 * Added to gridsize for each enemy step.
	 */
	int enemySpeed = 0;

	DrawGhosts ghosts;
	Enemy redEnemy;
	Player newPlayer;
	Renamer rename;

	PGraphics icon;
	PImage appimg;

	public void setup() {
		size(gameHeight, gameHeight);
		
		// The image is drawn into a 16x16 buffer, and the buffer's image becomes the window icon.
		icon = createGraphics(16, 16, JAVA2D);
		frame.setResizable(true);
		appimg = loadImage("data/16x16.png");
		icon.beginDraw();
		icon.image(appimg, 0, 0);
		icon.endDraw();
		frame.setIconImage(icon.image);
		frame.setTitle("Up, Down, Left, Right");
		
		minim = new Minim(this);		
		playerStart = minim.loadFile("start.wav", 2048);
		playerDie = minim.loadFile("die.wav", 2048);
		music = minim.loadFile("soundtrack.mp3", 2048);
		start = loadImage("start.png");
		end = loadImage("end.png");
				
		// The rotation must run before createWriter. Otherwise the new writer would truncate the
		// last run before it is moved to slot 2.
		rename = new Renamer();
		rename.update();	
		
		output = createWriter("data/positions1.txt");
		
		// If the new run file is not found at the data path, the sketch exits.
		File file = new File(dataPath("positions1.txt"));
		if (!file.exists()) {
			println("File does not exist!");
			exit();
		} else {
			println("All is OK!");
		}

		// These load after the rotation, so lines2 is the run that just ended and lines20 is the
		// oldest kept.
		lines2 = loadStrings("positions2.txt");
		lines3 = loadStrings("positions3.txt");
		lines4 = loadStrings("positions4.txt");
		lines5 = loadStrings("positions5.txt");
		lines6 = loadStrings("positions6.txt");
		lines7 = loadStrings("positions7.txt");
		lines8 = loadStrings("positions8.txt");
		lines9 = loadStrings("positions9.txt");
		lines10 = loadStrings("positions10.txt");
		lines11 = loadStrings("positions11.txt");
		lines12 = loadStrings("positions12.txt");
		lines13 = loadStrings("positions13.txt");
		lines14 = loadStrings("positions14.txt");
		lines15 = loadStrings("positions15.txt");
		lines16 = loadStrings("positions16.txt");
		lines17 = loadStrings("positions17.txt");
		lines18 = loadStrings("positions18.txt");
		lines19 = loadStrings("positions19.txt");
		lines20 = loadStrings("positions20.txt");

		// The helpers are created after the arrays load, since they read those fields directly.
		ghosts = new DrawGhosts();
		redEnemy = new Enemy();
		newPlayer = new Player();
		music.play();
	}

	public void draw() {
		// Clearing first leaves only this frame's drawing. Ghosts are drawn under the player, and
		// the enemy is drawn last, on top.
		background(172);
		newPlayer.update();
		ghosts.update();
		newPlayer.display();
		redEnemy.update();
		// On the first frame after setup, the start image covers the board and the loop stops.
		// Releasing space resumes it.
		if (startgame == 1) {
			image(start, 0, 0, width, height);
			startgame = 0;
			noLoop();
		}
	}

	/**
	 * The position is written before Player.update clamps it in the next frame, so a recorded line
	 * can lie outside the window. Each key flushes the writer, so a run ended by closing the window
	 * is kept up to its last move.
	 */
	public void keyPressed() {
		// Each branch steps 12 pixels when gridsize is 10, records the new position and advances
		// index so the ghost row moves on. It also sets enemyMoves so the enemy takes one step on
		// the next frame.
		if (key == 'a') {
			rectX -= gridsize + 2;
			output.print(rectX);
			output.print(",");
			output.println(rectY);
			index = index + 1;
			enemyMoves = 1;
		} else if (key == 'd') {
			rectX += gridsize + 2;
			output.print(rectX);
			output.print(",");
			output.println(rectY);
			index = index + 1;
			enemyMoves = 1;
		} else if (key == 'w') {
			rectY -= gridsize + 2;
			output.print(rectX);
			output.print(",");
			output.println(rectY);
			index = index + 1;
			enemyMoves = 1;
		} else if (key == 's') {
			rectY += gridsize + 2;
			output.print(rectX);
			output.print(",");
			output.println(rectY);
			index = index + 1;
			enemyMoves = 1;
		}
		// This runs for every key, including keys that do not move.
		output.flush();
	}

	public void keyReleased() {
		// Restart is accepted only on the death screen. The writer is flushed and closed before
		// setup runs again, so the rotation moves a complete positions1.txt into slot 2, and Minim
		// closes the old sounds before setup loads new ones.
		if (key == 'r' && dead == 1) {
			dead = 0;
			loop();
			background(172);			
			// These values match the field initializers, so the restarted game begins as the first
			// one did.
			rectX = PApplet.parseInt(gameHeight * 0.75f);
			rectY = gameHeight / 2;
			rectWidth = gameHeight / 40;
			rectHeight = gameHeight / 40;
			redrectX = PApplet.parseInt(gameHeight * 0.25f);
			redrectY = gameHeight / 2;
			// Resetting index makes every ghost start again from its first row.
			index = 0;
			enemySpeed = 0;
			startgame = 1;
			music.pause();
			music.rewind();
			output.flush();
			output.close();
			minim.stop();
			// Running setup again rotates the files, opens a new writer, reloads the ghosts and
			// starts the music.
			setup();
		}
		// Space ends the start screen. The dead check keeps the end image on screen until 'r' is
		// released.
		if (key == ' ' && dead == 0) {
			startgame = 0;
			playerStart.play();
			loop();
		}
	}

	/**
	 * Deletes slot 20 and then renames each slot n to n+1, from 19 down to 1. Working from the top
	 * frees each target name before it is used. A missing source file only makes that one rename
	 * do nothing.
	 */
	class Renamer {
		public void update() {
			String path20 = dataPath("positions20.txt");
			File f20 = new File(path20);
			f20.delete();
			String path19 = dataPath("positions19.txt");
			File f19 = new File(path19);
			String path20dest = dataPath("positions20.txt");
			f19.renameTo(new File(path20dest));
			String path18 = dataPath("positions18.txt");
			File f18 = new File(path18);
			String path19dest = dataPath("positions19.txt");
			f18.renameTo(new File(path19dest));
			String path17 = dataPath("positions17.txt");
			File f17 = new File(path17);
			String path18dest = dataPath("positions18.txt");
			f17.renameTo(new File(path18dest));
			String path16 = dataPath("positions16.txt");
			File f16 = new File(path16);
			String path17dest = dataPath("positions17.txt");
			f16.renameTo(new File(path17dest));
			String path15 = dataPath("positions15.txt");
			File f15 = new File(path15);
			String path16dest = dataPath("positions16.txt");
			f15.renameTo(new File(path16dest));
			String path14 = dataPath("positions14.txt");
			File f14 = new File(path14);
			String path15dest = dataPath("positions15.txt");
			f14.renameTo(new File(path15dest));
			String path13 = dataPath("positions13.txt");
			File f13 = new File(path13);
			String path14dest = dataPath("positions14.txt");
			f13.renameTo(new File(path14dest));
			String path12 = dataPath("positions12.txt");
			File f12 = new File(path12);
			String path13dest = dataPath("positions13.txt");
			f12.renameTo(new File(path13dest));
			String path11 = dataPath("positions11.txt");
			File f11 = new File(path11);
			String path12dest = dataPath("positions12.txt");
			f11.renameTo(new File(path12dest));
			String path10 = dataPath("positions10.txt");
			File f10 = new File(path10);
			String path11dest = dataPath("positions11.txt");
			f10.renameTo(new File(path11dest));
			String path9 = dataPath("positions9.txt");
			File f9 = new File(path9);
			String path10dest = dataPath("positions10.txt");
			f9.renameTo(new File(path10dest));
			String path8 = dataPath("positions8.txt");
			File f8 = new File(path8);
			String path9dest = dataPath("positions9.txt");
			f8.renameTo(new File(path9dest));
			String path7 = dataPath("positions7.txt");
			File f7 = new File(path7);
			String path8dest = dataPath("positions8.txt");
			f7.renameTo(new File(path8dest));
			String path6 = dataPath("positions6.txt");
			File f6 = new File(path6);
			String path7dest = dataPath("positions7.txt");
			f6.renameTo(new File(path7dest));
			String path5 = dataPath("positions5.txt");
			File f5 = new File(path5);
			String path6dest = dataPath("positions6.txt");
			f5.renameTo(new File(path6dest));
			String path4 = dataPath("positions4.txt");
			File f4 = new File(path4);
			String path5dest = dataPath("positions5.txt");
			f4.renameTo(new File(path5dest));
			String path3 = dataPath("positions3.txt");
			File f3 = new File(path3);
			String path4dest = dataPath("positions4.txt");
			f3.renameTo(new File(path4dest));
			String path2 = dataPath("positions2.txt");
			File f2 = new File(path2);
			String path3dest = dataPath("positions3.txt");
			f2.renameTo(new File(path3dest));
			String path1 = dataPath("positions1.txt");
			File f1 = new File(path1);
			String path2dest = dataPath("positions2.txt");
			f1.renameTo(new File(path2dest));
		}
	}

	class Player {
		/**
		 * Clamps the player into the window, correcting a position that keyPressed has already
		 * recorded. With width 864, an x of 860 is at least 854, so it is set to 864 - 10 = 854.
		 * An x of 0 or less is set to 10.
		 */
		public void update() {
			if (rectX <= 0) {
				rectX = gridsize;
			}
			if (rectX >= (width - 10)) {
				rectX = width - gridsize;
			}
			if (rectY <= 0) {
				rectY = gridsize;
			}
			if (rectY >= (height - 10)) {
				rectY = height - gridsize;
			}

		}

		/**
		 * CENTER mode makes rectX and rectY the square's centre, the same point used by the
		 * distance test in Enemy.
		 */
		public void display() {
			rectMode(CENTER);
			fill(0, 0, 0);
			noStroke();
			rect(rectX, rectY, rectWidth, rectHeight);
		}
	}

	class DrawGhosts {
		/**
		 * Each block draws one earlier run. Its alpha falls by 8 per slot, from 200 for slot 2
		 * down to 56 for slot 20. Row 0 holds the position after a run's first move, so at index 0
		 * each ghost shows where that run went on its first move.
		 */
		public void update() {
			// A missing run, or one with fewer moves than index, is not drawn.
			if (lines2 != null && index < lines2.length) {
				String[] coords = PApplet.split(lines2[index], ',');
				// Lines that do not split into exactly two parts, such as a blank line, draw
				// nothing.
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 200);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines3 != null && index < lines3.length) {
				String[] coords = PApplet.split(lines3[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 192);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines4 != null && index < lines4.length) {
				String[] coords = PApplet.split(lines4[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 184);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines5 != null && index < lines5.length) {
				String[] coords = PApplet.split(lines5[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 176);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines6 != null && index < lines6.length) {
				String[] coords = PApplet.split(lines6[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 168);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines7 != null && index < lines7.length) {
				String[] coords = PApplet.split(lines7[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 160);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines8 != null && index < lines8.length) {
				String[] coords = PApplet.split(lines8[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 152);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines9 != null && index < lines9.length) {
				String[] coords = PApplet.split(lines9[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 144);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines10 != null && index < lines10.length) {
				String[] coords = PApplet.split(lines10[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 136);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines11 != null && index < lines11.length) {
				String[] coords = PApplet.split(lines11[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 128);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines12 != null && index < lines12.length) {
				String[] coords = PApplet.split(lines12[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 120);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines13 != null && index < lines13.length) {
				String[] coords = PApplet.split(lines13[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 112);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines14 != null && index < lines14.length) {
				String[] coords = PApplet.split(lines14[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 104);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines15 != null && index < lines15.length) {
				String[] coords = PApplet.split(lines15[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 96);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines16 != null && index < lines16.length) {
				String[] coords = PApplet.split(lines16[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 88);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines17 != null && index < lines17.length) {
				String[] coords = PApplet.split(lines17[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 80);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines18 != null && index < lines18.length) {
				String[] coords = PApplet.split(lines18[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 72);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines19 != null && index < lines19.length) {
				String[] coords = PApplet.split(lines19[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 64);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
			if (lines20 != null && index < lines20.length) {
				String[] coords = PApplet.split(lines20[index], ',');
				if (coords.length == 2) {
					float x = PApplet.parseFloat(coords[0]);
					float y = PApplet.parseFloat(coords[1]);
					rectMode(CENTER);
					fill(255, 255, 255, 56);
					noStroke();
					rect(x, y, rectWidth, rectHeight);
				}
			}
		}
	}

	class Enemy {
		public void update() {
			rectMode(CENTER);
			fill(200, 0, 0, 192);
			noStroke();
			// atan2 of enemy minus player, plus 180, gives the direction from enemy to player in
			// 0..360 degrees, with y pointing down. At the start, dx = -432 and dy = 0, so atan2
			// gives 180 and degree is 360: the enemy steps right. A player straight below gives
			// -90 + 180 = 90, a step down.
			int degree = PApplet.parseInt(degrees(atan2(redrectY - rectY, redrectX - rectX)) + 180);
			// The bounds are strict, so at index 100, 200 and the other exact hundreds no branch
			// runs and the previous speed stays. Above 1100 the speed stays at 10. At index 150 an
			// enemy step is 11 pixels against the player's 12. From index 301 on it is larger than
			// the player's step.
			if (index > 100 && index < 200) {
				enemySpeed = 1;
			} else if (index > 200 && index < 300) {
				enemySpeed = 2;
			} else if (index > 300 && index < 400) {
				enemySpeed = 3;
			} else if (index > 400 && index < 500) {
				enemySpeed = 4;
			} else if (index > 500 && index < 600) {
				enemySpeed = 5;
			} else if (index > 600 && index < 700) {
				enemySpeed = 6;
			} else if (index > 700 && index < 800) {
				enemySpeed = 7;
			} else if (index > 800 && index < 900) {
				enemySpeed = 8;
			} else if (index > 900 && index < 1000) {
				enemySpeed = 9;
			} else if (index > 1000 && index < 1100) {
				enemySpeed = 10;
			}
			if (enemyMoves == 1) {
				// Each band of 90 degrees maps to one axis step toward the player. After int
				// truncation, every degree from 0 to 360 falls into one band.
				if (degree >= 46 && degree <= 135) {
					redrectY += gridsize + enemySpeed;
				} else if (degree >= 136 && degree <= 225) {
					redrectX -= gridsize + enemySpeed;
				} else if (degree >= 226 && degree <= 315) {
					redrectY -= gridsize + enemySpeed;
				} else if (degree >= 316 && degree <= 360) {
					redrectX += gridsize + enemySpeed;
				} else if (degree >= 0 && degree <= 45) {
					redrectX += gridsize + enemySpeed;
				}
				// Clearing the flag here keeps later frames from stepping again until another move
				// key.
				enemyMoves = 0;
			}
			rect(redrectX, redrectY, rectWidth, rectHeight);
			// Contact means the centres are closer than one square width, 21 pixels when
			// gameHeight is 864.
			if (dist(rectX, rectY, redrectX, redrectY) < rectWidth) {
				// Closing the writer here leaves the run file complete before a restart moves it
				// to slot 2. noLoop keeps the end image on screen.
				output.flush();
				output.close();
				music.pause();
				music.rewind();
				playerDie.play();
				dead = 1;				
				image(end, 0, 0, width, height);
				noLoop();
			}
		}
	}

	public void stop() {
		// Each player is closed before Minim itself is stopped.
		playerStart.close();
		playerDie.close();
		music.close();
		minim.stop();
		super.stop();
	}

	/**
	 * Processing 2 calls dispose, not stop, on Esc; closing the window exits the program at once.
	 */
	public void dispose() {
		// This routes Esc through the same sound cleanup as stop.
		stop();
		super.dispose();
	}

	static public void main(String args[]) {
		// The sketch starts by class name. The bgcolor option colours the window area around the
		// sketch.
		PApplet.main(new String[] {"--bgcolor=#D4D0C8", "updownleftright" });
	}
}
