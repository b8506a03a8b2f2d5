// Texture times colour, lit by one light: a third ambient, the rest diffuse.
precision mediump float;
uniform sampler2D u_Texture;
uniform vec4 u_Color;
varying vec3 v_Normal;
varying vec2 v_TexCoord;
varying vec3 v_ToLight;

void main() {
	vec4 texel = texture2D(u_Texture, v_TexCoord);
	float light = 0.35 + 0.65 * max(dot(normalize(v_Normal), normalize(v_ToLight)), 0.0);
	float alpha = texel.a * u_Color.a;
	if (alpha < 0.05) discard;
	gl_FragColor = vec4(min(texel.rgb * u_Color.rgb * light, 1.0), alpha);
}
