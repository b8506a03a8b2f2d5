/*
 * Shows the level-selection map, where the girl walks from her saved spot toward the point of
 * nextLevel and a tap picks the nearest of ten level points. levelPositions holds pixel
 * coordinates on a 1024×512 map that getLevelX and getLevelY turn into world units. A tap is cast
 * as a ray from the camera onto the z = 0 plane. The chosen level starts through
 * MainActivity.createGame only if it is not beyond ActivityAbstract.getCurrentLevel(). The girl's
 * position and frame are saved to Storage on each walking step so the walk resumes where it
 * stopped, and step does nothing until MyRenderer.levelSelectionRenderer exists and is ready.
 */
package asd.kids_games.princess_dragon_cave;

import android.util.Log;

import asd.kids_games.abstract_game.ActivityAbstract;
import asd.kids_games.abstract_game.GLES.GameRendererASD;
import asd.kids_games.abstract_game.TouchControlAbstract;
import asd.kids_games.abstract_game.gameplay.Object3d;
import asd.kids_games.abstract_game.util.Storage;
import asd.kids_games.princess_dragon_cave.GLES.MyRenderer;

import unnamed.MainMenu;

public class LevelSelection extends Level {
    /**
     * Pixel positions of the ten level points; level 0 at (167, 137) maps to about (-4.35, 1.50)
     * in world units.
     */
    public static final float[][] levelPositions = {{167, 137}, {261, 149}, {357, 151}, {452, 176}, {567, 180}, {644, 214}, {826, 252}, {855, 373}, {772, 406}, {450, 421}};

    /**
     * Stored levelId taken modulo 10.
     */
    public final int maxLevel = Storage.getInt("levelId", ActivityAbstract.getActivity()) % 10;
    public final int nextLevel;
    public final Girl girl;



    public LevelSelection(int nextLevel){
        super(nextLevel, 0);
        this.nextLevel = nextLevel;
        girl = new Girl();
        // Set after super has already received nextLevel.
        this.levelId = -1;
        Log.d("SCENE", "LEVEL_SELECTION");

        ActivityAbstract.getMainFrame().setOnTouchListener(new MyTouchControl());
    }

    @Override
    public void start() {}

    @Override
    public boolean isStarted() {
        return false;
    }

    @Override
    public boolean step() {
        if(MyRenderer.levelSelectionRenderer == null || !MyRenderer.levelSelectionRenderer.isReady())
            return false;
        girl.step();
        return true;
    }

    public static float getLevelX(int level){
        // x = (px/1024 - 0.5) × 12.9, so the map spans -6.45 to 6.45; level % 10 wraps onto the
        // ten points.
        return ((levelPositions[level % 10][0]) / 1024 - 0.5F) * 12.9F;
    }
    public static float getLevelY(int level){
        // y = (0.25 - py/512 × 0.5) × 12.9, spanning 3.225 at the top edge to -3.225 at the
        // bottom.
        return (0.25F - (levelPositions[level % 10][1]) / 512 * 0.5F) * 12.9F;
    }

    public class MyTouchControl extends TouchControlAbstract{

        @Override
        public void down(float x, float y) {}
        @Override
        public void up(float x,float y) {}
        @Override
        public void drag(float x, float y) {}
        @Override
        public void zoom(float distanceDelta) {}
        @Override
        public void horizontalSwipe(boolean right) {}
        @Override
        public void verticalSwipe(boolean up) {}
        @Override
        public void move(float x, float y) {}

        @Override
        public void click(float fx, float fy) {
            double k = MainActivity.getGameViewASD().gameRendererASD.k;
            // Screen offsets from the centre in -0.5..0.5, with y flipped to point up.
            float normalizedX = (fx / ActivityAbstract.getScreenW()) - 0.5F;
            float normalizedY = 0.5F - (fy / ActivityAbstract.getScreenH());

            float[] lookTo = MainActivity.getGameViewASD().gameRendererASD.lookTo;
            float[] eyePosition = MainActivity.getGameViewASD().gameRendererASD.eyePosition;
            double n = MainActivity.getGameViewASD().gameRendererASD.near;

            // View direction scaled to the near-plane distance.
            double[] L = {(lookTo[0] - eyePosition[0]), (lookTo[1] - eyePosition[1]), (lookTo[2] - eyePosition[2])};
            normalize(L);
            L[0] *= n;
            L[1] *= n;
            L[2] *= n;

            // S is the side axis (view × z axis) and U the up axis (view × S); both are then
            // scaled by the tap offset.
            double[] S = cross(L, new double[]{0, 0, 1});
            normalize(S);
            double[] U = cross(L, S);
            normalize(U);

            U[0] *= -2F * normalizedY * k * GameRendererASD.heightRatio;
            U[1] *= -2F * normalizedY * k * GameRendererASD.heightRatio;
            U[2] *= -2F * normalizedY * k * GameRendererASD.heightRatio;

            S[0] *= 2F * normalizedX * k * GameRendererASD.weightRatio;
            S[1] *= 2F * normalizedX * k * GameRendererASD.weightRatio;
            S[2] *= 2F * normalizedX * k * GameRendererASD.weightRatio;

            double[] directionVector = {(L[0] + U[0] + S[0]), (L[1] + U[1] + S[1]), (L[2] + U[2] + S[2])};

            // Rescales the ray so its z part equals -eyePosition[2], so adding the eye lands on z
            // = 0; this needs a ray pointing downward.
            double forDistance = -directionVector[2];
            directionVector[0] *= eyePosition[2] / forDistance;
            directionVector[1] *= eyePosition[2] / forDistance;
            directionVector[2] *= eyePosition[2] / forDistance;

            double coordinateX = directionVector[0] + eyePosition[0];
            double coordinateY = directionVector[1] + eyePosition[1];

            int level = 0;
            double distance = 1000000;
            double distToPoint;
            // Picks the closest of the ten points with no distance limit, so every tap selects
            // some level.
            for (int i = 0; i < 10; i++) {
                distToPoint = Math.hypot(getLevelX(i) - coordinateX, getLevelY(i) - coordinateY);
                if (distToPoint < distance){
                    distance = distToPoint;
                    level = i;
                }
            }
            // Starts the level and scrolls the menu to level × size; a NullPointerException is
            // printed and the tap is dropped.
            if (level <= ActivityAbstract.getCurrentLevel())
                try {
                    ((MainActivity) ActivityAbstract.getActivity()).createGame(level);
                    ((MainMenu) ActivityAbstract.menuAbstract).levelSelect.scrollableMenu.scrollTo((int) (((MainMenu) ActivityAbstract.menuAbstract).levelSelect.scrollableMenu.size * level));
                }catch (NullPointerException e){e.printStackTrace();}
        }

        void normalize(double[] vec) {
            // A zero-length vector yields NaN components.
            double length = length(vec);
            vec[0] = vec[0] / length;
            vec[1] = vec[1] / length;
            vec[2] = vec[2] / length;
        }

        double length(double[] vec) {
            return Math.sqrt((vec[0] * vec[0]) + (vec[1] * vec[1]) + (vec[2] * vec[2]));
        }

        double[] cross(double[] v1, double[] v2) {
            double a0 = v1[1] * v2[2] - v1[2] * v2[1];
            double a1 = v1[2] * v2[0] - v1[0] * v2[2];
            double a2 = v1[0] * v2[1] - v1[1] * v2[0];
            return new double[]{a0, a1, a2};
        }
    }

    public class Girl extends Object3d{
        final float speed = 0.04F;
        /**
         * 1 while walking, 0 once arrived.
         */
        public int status = 1;
        public float x;
        public float y;
        public float turnZ;
        public int frame;

        public Girl() {
            super(-100, 0, 0);
            x = Storage.getFloat("levelSelectionGirlX", ActivityAbstract.getActivity());
            y = Storage.getFloat("levelSelectionGirlY", ActivityAbstract.getActivity());
            // Both stored values at 0 counts as no saved spot, so she is placed on level 0 and
            // saved.
            if(x == 0 && y == 0){
                x = getLevelX(0);
                y = getLevelY(0);
                Storage.setFloat("levelSelectionGirlX", ActivityAbstract.getActivity(), x);
                Storage.setFloat("levelSelectionGirlY", ActivityAbstract.getActivity(), y);
                turnZ = (float) Math.toDegrees(Math.atan2(getLevelX(1) - getLevelX(0), getLevelY(1) - getLevelY(0)));
            }
            frame = Storage.getInt("levelSelectionGirlFrame", ActivityAbstract.getActivity());
            // atan2(dx, dy) gives degrees from the +y axis, matching the sin/cos pair in step.
            turnZ = (float) Math.toDegrees(Math.atan2(getLevelX(nextLevel) - x, getLevelY(nextLevel) - y));
        }

        public void step() {
            frame++;

            if(status == 1 && frame % 10 == 0)
                ActivityAbstract.getSound().playSound(MainActivity.soundSTEPS.get((int) (MainActivity.soundSTEPS.size() * Math.random())), (float)Math.random() * 0.3f + 0.2f);
            if (status == 1) {
                // Moves one step, re-aims at the target and saves position and frame.
                x += Math.sin(Math.toRadians(turnZ)) * speed;
                y += Math.cos(Math.toRadians(turnZ)) * speed;
                turnZ = (float) Math.toDegrees(Math.atan2(getLevelX(nextLevel) - x, getLevelY(nextLevel) - y));
                Storage.setFloat("levelSelectionGirlX", ActivityAbstract.getActivity(), x);
                Storage.setFloat("levelSelectionGirlY", ActivityAbstract.getActivity(), y);
                Storage.setInt("levelSelectionGirlFrame", ActivityAbstract.getActivity(), frame);
                // Stops once within one step (0.04) of the target and resets frame.
                if (Math.hypot(x - getLevelX(nextLevel), y - getLevelY(nextLevel)) < speed) {
                    frame = 0;
                    status = 0;
                }
            }
        }
    }
}
