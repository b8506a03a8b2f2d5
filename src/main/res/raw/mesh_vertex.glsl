// Textured and spot-light meshes: world-space normal and vectors to the lights (w = spot strength).
uniform mat4 u_MVPMatrix;
uniform mat4 u_MMatrix;
uniform vec3 u_LightPos;
uniform vec4 u_SpotLight0;
uniform vec4 u_SpotLight1;
attribute vec3 a_Position;
attribute vec3 a_Normal;
attribute vec2 a_TexCoord;
varying vec3 v_Normal;
varying vec2 v_TexCoord;
varying vec3 v_ToLight;
varying vec4 v_ToSpot0;
varying vec4 v_ToSpot1;

void main() {
	vec3 position = (u_MMatrix * vec4(a_Position, 1.0)).xyz;
	v_Normal = (u_MMatrix * vec4(a_Normal, 0.0)).xyz;
	v_TexCoord = a_TexCoord;
	v_ToLight = u_LightPos - position;
	v_ToSpot0 = vec4(u_SpotLight0.xyz - position, u_SpotLight0.w);
	v_ToSpot1 = vec4(u_SpotLight1.xyz - position, u_SpotLight1.w);
	gl_Position = u_MVPMatrix * vec4(a_Position, 1.0);
}
