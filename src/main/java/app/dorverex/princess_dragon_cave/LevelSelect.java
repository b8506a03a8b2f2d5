/*
 * Shows the map of ten level markers and walks a character toward the selected one. The
 * constructor records the chosen level id and then sets this screen's levelId to -1, which
 * MainMenu.onPlay checks before starting a level. Each tick, once the renderer is ready,
 * GirlWalker steps toward levelX/levelY of the selected id and saves its position and frame in
 * Prefs, so it resumes there. Taps are cast as a ray from the camera onto the z = 0 plane and
 * matched to the nearest marker.
 */
package app.dorverex.princess_dragon_cave;

import android.util.Log;

import app.cave.CaveRenderer;
import app.core.BaseGameActivity;
import app.core.TouchGestureListener;
import app.render.MeshRenderer;

import objects.GameObject;

import app.download.Prefs;

public class LevelSelect extends LevelBase {
    public final GirlWalker girl;

    public LevelSelect(int levelId) {
        super(levelId, 0);
        BaseGameActivity.setSelectedLevelId(levelId);
        girl = new GirlWalker();
        // Overrides the id just passed to the base constructor.
        this.levelId = -1;
        Log.d("SCENE", "LEVEL_SELECTION");
        BaseGameActivity.getRootLayout().setOnTouchListener(new LevelPicker());
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public boolean tickCountdown() {
        CaveRenderer.LevelSelectionRenderer renderer = CaveRenderer.levelSelectionRenderer;
        // No movement until the selection renderer exists and reports ready.
        if (renderer == null || !renderer.isReady()) return false;
        girl.update();
        return true;
    }

    public static final float[][] levelPositions = {
        {167, 137},
        {261, 149},
        {357, 151},
        {452, 176},
        {567, 180},
        {644, 214},
        {826, 252},
        {855, 373},
        {772, 406},
        {450, 421}
    };

    /**
     * Negative indices clamp to 0 and indices past 9 wrap with % 10. Level 0: 167 / 1024 = 0.163,
     * minus 0.5 gives -0.337, times 12.9 gives about -4.35.
     */
    public static float levelX(int i) {
    	i = (i > 0) ? i : 0;
        return (-0.5f + (levelPositions[i % 10][0] / 1024f)) * 12.9f;
    }

    /**
     * Level 0: 137 / 512 * 0.5 = 0.134, and 0.25 - 0.134 = 0.116, times 12.9 gives about 1.50;
     * larger second coordinates give lower values.
     */
    static public float levelY(int i) {
    	i = (i > 0) ? i : 0;
        return (0.25f - (levelPositions[i % 10][1] / 512f) * 0.5f) * 12.9f;
    }

    /**
     * Heading is in degrees from atan2(dx, dy), so sin gives the x step and cos gives the y step.
     */
    public class GirlWalker extends GameObject {
        public float posX, posY;
        public int frame;
        final float speed = 0.04f;
        public int state; //0 - standing, 1 - walking
        public float heading;

        public GirlWalker() {
            super(-100, 0, 0);
            restore();
        }

        /**
         * Resets to walking and re-aims at the selected marker from the saved position; a saved
         * position of exactly (0, 0) counts as unset and is replaced by marker 0.
         */
        private void restore() {
            state = 1;
            posX = Prefs.getFloat("levelSelectionGirlX", BaseGameActivity.getInstance());
            posY = Prefs.getFloat("levelSelectionGirlY", BaseGameActivity.getInstance());
            if (posX == 0 && posY == 0) { //newly created
                posX = levelX(0);
                posY = levelY(0);
                Prefs.putFloat("levelSelectionGirlX", BaseGameActivity.getInstance(), posX);
                Prefs.putFloat("levelSelectionGirlY", BaseGameActivity.getInstance(), posY);
                heading = (float) Math.toDegrees(Math.atan2(levelX(1) - levelX(0), levelY(1) - levelY(0)));
            }
            frame = Prefs.getInt("levelSelectionGirlFrame", BaseGameActivity.getInstance());
            heading = (float) Math.toDegrees(Math.atan2(levelX(BaseGameActivity.getSelectedLevelId()) - posX,
                levelY(BaseGameActivity.getSelectedLevelId()) - posY));
        }

        public void update() {
            // Within 0.04 of the target the walker stops and its frame resets.
            if (Math.hypot(posX - levelX(BaseGameActivity.getSelectedLevelId()),
                    posY - levelY(BaseGameActivity.getSelectedLevelId())) < 0.04f) {
                frame = 0;
                state = 0;
                return;
            }
            // Walking: one 0.04 step along the current heading, then re-aim at the target so the
            // path bends toward it each tick; position and frame go to Prefs on every step.
            if (state == 1) {
                frame ++;
                if (state == 1 && frame % 10 == 0) {
                    BaseGameActivity.getSoundManager().playSoundAtVolume(
                        MainActivity.stepSounds.get((int) (Math.random() * MainActivity.stepSounds.size())),
                        (float) Math.random() * 0.3f + 0.2f);
                }
                posX += Math.sin(Math.toRadians(heading)) * speed;
                posY += Math.cos(Math.toRadians(heading)) * speed;
                heading = (float) Math.toDegrees(Math.atan2(levelX(BaseGameActivity.getSelectedLevelId()) - posX, 
                    levelY(BaseGameActivity.getSelectedLevelId()) - posY));
                Prefs.putFloat("levelSelectionGirlX", BaseGameActivity.getInstance(), posX);
                Prefs.putFloat("levelSelectionGirlY", BaseGameActivity.getInstance(), posY);
                Prefs.putInt("levelSelectionGirlFrame", BaseGameActivity.getInstance(), frame);
                return;
            }
            // Standing but away from the target means the selection changed; restore() switches
            // back to walking, and the first step comes next tick.
            restore();
        }
    }

    public class LevelPicker extends TouchGestureListener {
        // Casts a ray from the camera through the tapped point onto the z = 0 plane
        // and picks the nearest level marker.
        @Override public void onTap(float screenX, float screenY) {
            double hh = BaseGameActivity.getGameView().renderer.frustumHalfSize;
            // Maps the tap to -0.5..0.5 on each axis, with y flipped so up is positive.
            float x = screenX / BaseGameActivity.getScreenWidth() - 0.5f;
            float y = 0.5f - screenY / BaseGameActivity.getScreenHeight();
            float[] target = BaseGameActivity.getGameView().renderer.cameraTarget;
            float[] cam = BaseGameActivity.getGameView().renderer.cameraPosition;
            double depth = BaseGameActivity.getGameView().renderer.nearPlane;
            // View direction, scaled below to the near-plane distance.
            double[] viewDir = {target[0] - cam[0], target[1] - cam[1], target[2] - cam[2]};
            normalize(viewDir);
            viewDir[0] *= depth;
            viewDir[1] *= depth;
            viewDir[2] *= depth;
            // Right vector from view × world z; the view must not be parallel to z, or normalize
            // divides by zero.
            double[] camRight = cross(viewDir, new double[]{0, 0, 1});
            normalize(camRight);
            // Up vector from view × right; the minus sign in the scaling below goes with this
            // operand order.
            double[] camUp = cross(viewDir, camRight);
            normalize(camUp);
            camUp[0] *= MeshRenderer.aspectY * (-2 * hh * y);
            camUp[1] *= MeshRenderer.aspectY * (-2 * hh * y);
            camUp[2] *= MeshRenderer.aspectY * (-2 * hh * y);
            camRight[0] *= MeshRenderer.aspectX * (2 * hh * x);
            camRight[1] *= MeshRenderer.aspectX * (2 * hh * x);
            camRight[2] *= MeshRenderer.aspectX * (2 * hh * x);
            double[] pickDir = new double[3];
            pickDir[0] = viewDir[0] + camUp[0] + camRight[0];
            pickDir[1] = viewDir[1] + camUp[1] + camRight[1];
            pickDir[2] = viewDir[2] + camUp[2] + camRight[2];
            // Intersects the ray cam + t·pickDir with z = 0 at t = cam[2] / -pickDir[2], so the
            // ray must head toward the plane.
            double pickX = cam[0] + pickDir[0] * (cam[2] / -pickDir[2]);
            double pickY = cam[1] + pickDir[1] * (cam[2] / -pickDir[2]);
            // Linear search over the ten markers; ties keep the lower index.
            double nearestDistance = 10000 * 100;
            int hitted = 0;
            for (int i = 0; i < 10; i++) {
                double dist = Math.hypot(levelX(i) - pickX, levelY(i) - pickY);
                if (dist < nearestDistance) {
                    nearestDistance = dist;
                    hitted = i;
                }
            }
            // Only markers up to BaseGameActivity.getLevelId() are selectable; taps on later ones
            // are ignored.
            if(hitted <= BaseGameActivity.getLevelId()) {
                try {
                    BaseGameActivity.setSelectedLevelId(hitted);
                    ((MainActivity) BaseGameActivity.getInstance()).onLevelPicked(hitted);
                    ((MainMenu) BaseGameActivity.getInstance().ui).selector.scroller
                        .smoothScrollTo((int)(hitted * ((MainMenu) BaseGameActivity.getInstance().ui).selector.scroller.itemSize));
                } catch (NullPointerException e) {
                    // A NullPointerException from the activity or menu calls is printed; the
                    // selected id set before it stays set.
                    e.printStackTrace();
                }
            }
        }

        double length(double[] v) {
            return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        }

        /**
         * Normalizes in place; a zero vector yields NaN components.
         */
        void normalize(double[] v) {
            double length = length(v);
            v[0] /= length;
            v[1] /= length;
            v[2] /= length;
        }

        double[] cross(double[] v1, double[] v2) {
            double[] result = new double[3];
            result[0] = v1[1] * v2[2] - v1[2] * v2[1];
            result[1] = v1[2] * v2[0] - v1[0] * v2[2];
            result[2] = v1[0] * v2[1] - v1[1] * v2[0];
            return result;
        }

        @Override public void onRelease(float x, float y) {

        }

        @Override public void onMoved(float x, float y) {

        }

        @Override public void onDrag(float x, float y) {

        }

        @Override public void onPressDown(float x, float y) {

        }

        @Override public void onPinchScale(float scale) {

        }

        @Override public void onVerticalSwipe(boolean bottomToTop) {
        }

        @Override public void onHorizontalSwipe(boolean leftToRight) {
        }
    }
}
