// As textured_fragment, plus two warm spot lights (w = strength, 0 = off) fading with distance.
precision mediump float;
uniform sampler2D u_Texture;
uniform vec4 u_Color;
varying vec3 v_Normal;
varying vec2 v_TexCoord;
varying vec3 v_ToLight;
varying vec4 v_ToSpot0;
varying vec4 v_ToSpot1;

float spot(vec4 toLight, vec3 normal) {
	float d = length(toLight.xyz);
	return toLight.w * max(dot(normal, toLight.xyz / d), 0.0) / (1.0 + d * d);
}

void main() {
	vec4 texel = texture2D(u_Texture, v_TexCoord);
	vec3 normal = normalize(v_Normal);
	float light = 0.35 + 0.65 * max(dot(normal, normalize(v_ToLight)), 0.0);
	vec3 rgb = texel.rgb * u_Color.rgb * (light + vec3(1.0, 0.8, 0.5) * (spot(v_ToSpot0, normal) + spot(v_ToSpot1, normal)));
	float alpha = texel.a * u_Color.a;
	if (alpha < 0.05) discard;
	gl_FragColor = vec4(min(rgb, 1.0), alpha);
}
