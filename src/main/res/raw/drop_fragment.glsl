// Texture times colour, its lookup shifted by a background wave and the drops' ripple rings.
precision mediump float;
uniform sampler2D u_Texture;
uniform vec4 u_Color;
uniform float u_Time;
uniform float u_DropReach;
uniform float u_DropWaveLength;
uniform float u_BgWaveLength;
varying vec2 v_TexCoord;
varying vec3 v_Drop0;
varying vec3 v_Drop1;
varying vec3 v_Drop2;

// A ring spreading at 10 units/s, weaker with distance, gone after 3 s.
float ripple(vec3 drop) {
	float r = length(drop.xy);
	float front = 10.0 * drop.z;
	if (r > u_DropReach || r > front) return 0.0;
	return sin((front - r) / u_DropWaveLength) * (1.0 - r / u_DropReach) * max(1.0 - drop.z / 3.0, 0.0);
}

void main() {
	float wave = sin(6.2831853 * (v_TexCoord.x + v_TexCoord.y) / u_BgWaveLength + u_Time)
		+ 3.0 * (ripple(v_Drop0) + ripple(v_Drop1) + ripple(v_Drop2));
	gl_FragColor = texture2D(u_Texture, v_TexCoord + 0.01 * wave) * u_Color;
}
