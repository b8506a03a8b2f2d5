/*
 * Maps each texture and image that the renderer and the menus load to a drawable resource id,
 * grouped by scene: girl, water, stone, butterflies, cave, castle maze, outdoor levels, level map
 * and difficulty marks. Many fields are aliases that copy another field, so several names resolve
 * to one image, and repointing the base field repoints every alias declared from it. An alias
 * declared from another field, such as spark1 from fire0, follows that field.
 */
package res;

import app.dorverex.princess_dragon_cave.R;

/**
 * Drawable ids of the textures and images the renderer and the menus load. Names that the code
 * uses for the same image share one value.
 */
public class ImageRes {
    // girl
    public static final int girlBodyTexture = R.drawable.girl_elp_texture;
    /**
     * GIRL_BODY and girlBody are two more names for the girl body texture, so code may use any of
     * the three.
     */
    public static final int GIRL_BODY = girlBodyTexture;
    public static final int girlBody = girlBodyTexture;
    public static final int girlDressTexture = R.drawable.girl_olka_13;
    /**
     * GIRL_DRESS and girlDress share the dress texture's value in the same way.
     */
    public static final int GIRL_DRESS = girlDressTexture;
    public static final int girlDress = girlDressTexture;

    // water (drop-emitter surface)
    public static final int WATER = R.drawable.water0;
    /**
     * Every field in this group, including butterfly_00 and exitMarker, resolves to the water
     * image, so repointing WATER changes all six.
     */
    public static final int EMITTER_TEXTURE = WATER;
    public static final int butterfly_00 = WATER;
    public static final int PARTICLE = WATER;
    public static final int exitMarker = WATER;
    public static final int ground = WATER;

    // stone and rock
    public static final int MOUNTAIN = R.drawable.stone;
    /**
     * mountain, caveMaze and STEP all share the stone image with MOUNTAIN.
     */
    public static final int mountain = MOUNTAIN;
    public static final int caveMaze = MOUNTAIN;
    public static final int STEP = MOUNTAIN;
    public static final int ROCK_TEXTURE = R.drawable.rock_texture33;
    /**
     * rock_road_00000 shares ROCK_TEXTURE, not the stone image.
     */
    public static final int rock_road_00000 = ROCK_TEXTURE;

    // butterflies, indexed 0..7
    public static final int BUTTERFLY_0 = R.drawable.babochka_0;
    public static final int BUTTERFLY_1 = R.drawable.babochka_1;
    public static final int BUTTERFLY_2 = R.drawable.babochka_2;
    public static final int BUTTERFLY_3 = R.drawable.babochka_3;
    public static final int BUTTERFLY_4 = R.drawable.babochka_4;
    public static final int BUTTERFLY_5 = R.drawable.babochka_5;
    public static final int BUTTERFLY_6 = R.drawable.babochka_6;
    public static final int BUTTERFLY_7 = R.drawable.babochka_7;
    /**
     * flower_on_0N equals BUTTERFLY_N for each N from 0 to 7; flower_on_03, for example, is the
     * babochka_3 drawable.
     */
    public static final int flower_on_00 = BUTTERFLY_0;
    public static final int flower_on_01 = BUTTERFLY_1;
    public static final int flower_on_02 = BUTTERFLY_2;
    public static final int flower_on_03 = BUTTERFLY_3;
    public static final int flower_on_04 = BUTTERFLY_4;
    public static final int flower_on_05 = BUTTERFLY_5;
    public static final int flower_on_06 = BUTTERFLY_6;
    public static final int flower_on_07 = BUTTERFLY_7;
    /**
     * butterflyN is a third name for BUTTERFLY_N, so each of the eight images has three fields.
     */
    public static final int butterfly0 = BUTTERFLY_0;
    public static final int butterfly1 = BUTTERFLY_1;
    public static final int butterfly2 = BUTTERFLY_2;
    public static final int butterfly3 = BUTTERFLY_3;
    public static final int butterfly4 = BUTTERFLY_4;
    public static final int butterfly5 = BUTTERFLY_5;
    public static final int butterfly6 = BUTTERFLY_6;
    public static final int butterfly7 = BUTTERFLY_7;

    // cave line
    public static final int BRIDGE = R.drawable.road0;
    /**
     * dvizhShar shares the road0 image of BRIDGE.
     */
    public static final int dvizhShar = BRIDGE;
    public static final int objects = R.drawable.decor_cave;

    // castle maze
    public static final int DRAGON_TEXTURE = R.drawable.dragon_texture;
    public static final int dragon = DRAGON_TEXTURE;
    public static final int DECOR_TEXTURE = R.drawable.metal_3;
    public static final int ROAD_TEXTURE = R.drawable.road2;
    public static final int WALL_TEXTURE = R.drawable.decor0;
    /**
     * torch shares the WALL_TEXTURE image.
     */
    public static final int torch = WALL_TEXTURE;
    public static final int fire0 = R.drawable.fire0;
    public static final int fire1 = R.drawable.fire1;
    /**
     * spark1 and spark2 are the fire0 and fire1 images, in that order.
     */
    public static final int spark1 = fire0;
    public static final int spark2 = fire1;
    public static final int crystal = R.drawable.cristal_texture;

    // forest, river and road levels
    public static final int GRASS = R.drawable.grass;
    public static final int grass = GRASS;
    public static final int ROAD = R.drawable.road;
    /**
     * cityRoad is the ROAD image, while road below is ROAD_PITS, so the two lowercase road names
     * point to different drawables.
     */
    public static final int cityRoad = ROAD;
    public static final int TREE_TRUNK = R.drawable.stvol;
    public static final int TREES = R.drawable.listva;
    public static final int LIGHT = R.drawable.trees;
    public static final int LOG = R.drawable.pen0_texture;
    public static final int ROAD_PITS = R.drawable.level8road0;
    public static final int road = ROAD_PITS;
    public static final int houses = R.drawable.house;
    public static final int border = R.drawable.road_brick_55_small;
    public static final int castle = R.drawable.castle;
    public static final int horizon = R.drawable.sky_mount;

    // level map
    public static final int planeMotionImage = R.drawable.map_1024;
    public static final int planeShadowImage = R.drawable.map_big;
    public static final int animImage = R.drawable.bonus;

    // difficulty list marks
    public static final int DIFFICULTY_SELECTED = R.drawable.difficulty_selected;
    public static final int DIFFICULTY_NORMAL = R.drawable.difficulty_normal;
}
