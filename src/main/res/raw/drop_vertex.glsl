// Water tiles: world-space offset from each drop (xy) and its age in s (z).
uniform mat4 u_MVPMatrix;
uniform mat4 u_MMatrix;
uniform vec3 u_Drops[3];
attribute vec3 a_Position;
attribute vec2 a_TexCoord;
varying vec2 v_TexCoord;
varying vec3 v_Drop0;
varying vec3 v_Drop1;
varying vec3 v_Drop2;

void main() {
	vec2 position = (u_MMatrix * vec4(a_Position, 1.0)).xy;
	v_TexCoord = a_TexCoord;
	v_Drop0 = vec3(position - u_Drops[0].xy, u_Drops[0].z);
	v_Drop1 = vec3(position - u_Drops[1].xy, u_Drops[1].z);
	v_Drop2 = vec3(position - u_Drops[2].xy, u_Drops[2].z);
	gl_Position = u_MVPMatrix * vec4(a_Position, 1.0);
}
