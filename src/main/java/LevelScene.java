/*
 * Builds and animates one 3D scene from a binary stream with the M3G API. The constructor reads a
 * mode byte and runs one of four setup methods. Each calls SceneRenderer.setEnvironment, takes
 * nodes and textures from SceneRenderer, builds appearances and reads its own data; loadTracks
 * then reads the camera keyframe tracks, which always come last in the stream. Each update
 * advances frame, ticks, scroll and distance from the speed track, rebuilds the camera and scrolls
 * textures or segments for the mode. render clears, binds the camera and calls the mode's draw
 * routine; dispose clears active, so later update and render calls return at once.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Fog;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class LevelScene
{
	public int levelId;
	/**
	 * Chooses the setup, update and render branches: 0 path, 1 overhead, 2 glow segments, 3 fog
	 * tunnel. Any other value runs no setup, so only the shared camera and clear steps happen.
	 */
	public byte mode;
	/**
	 * Read first by loadTracks. When frame reaches it, update either restarts frame at 1 or holds
	 * it at loopLength - 1.
	 */
	public int loopLength;
	/**
	 * Keyframe position sampled by the tracks. It starts at 0 and update increments it before
	 * sampling, so the first sampled frame is 1.
	 */
	public int frame;
	/**
	 * Counts every update and never wraps. It drives the effects that keep moving after frame is
	 * held: overlay scroll, fog colour, tunnel animation and light breathing.
	 */
	public long ticks;

	public float nearPlane = 100;
	public float farPlane = 10000;
	/**
	 * Both grow by the speed track each update. Only scroll is reset, on a loop in levels 9 and
	 * 10; distance keeps growing.
	 */
	public float scroll;
	public float distance;
	public float radiusA;
	public float radiusB;
	public float ringRadius;
	public float twist;
	public int segmentCount;
	public int segmentLength;
	public int slotSpan;
	/**
	 * Added to 101 to form slotSpan in setupGlowScene.
	 */
	public int baseOffset;
	/**
	 * Highest scroll slot handled so far. scrollSegments shifts the segment window when the
	 * current slot exceeds it.
	 */
	public int lastSlot;

	public Camera camera = new Camera();
	public Transform cameraTransform = new Transform();
	public Background background = new Background();
	public KeyframeTrack fovTrack, pitchTrack, yawTrack, rollTrack, panXTrack, panYTrack, panZTrack, speedTrack, noiseTrack;

	public Ribbon[] layers;
	public Path path;
	public Segment[] segments;

	/**
	 * Quad height (top minus bottom) set by loadQuad. The scroll methods divide distance by it to
	 * get the texture offset.
	 */
	public float trackLength;
	/**
	 * V scale of the quad's texture coordinates, set by loadQuad. It sets how many texture repeats
	 * pass per trackLength of distance.
	 */
	public float textureScale;
	/**
	 * Static and shared by all instances. Each loadQuad call reloads it with four +Z normals
	 * before attaching it to the new quad buffer.
	 */
	public static final VertexArray normals = new VertexArray(4, 3, 1);
	public static final byte[] normalData =
	{
		0, 0, 127,
		0, 0, 127,
		0, 0, 127,
		0, 0, 127
	};
	/**
	 * A single strip of four implicit indices starting at 0. It draws the loadQuad rectangle as
	 * two triangles.
	 */
	public static TriangleStripArray quadStrip = new TriangleStripArray(0, new int[]
	{
		4
	});

	public Appearance skyAppearance, floorAppearance, glowAppearance;
	public Texture2D floorTexture, overlayTexture, sideTexture;
	public Node rootNode, tunnelNode, ringNode;
	public Transform quadTransform;
	public VertexBuffer quadBuffer;
	public int layerCount;

	public Light light;
	public Fog fog, tunnelFog;

	/**
	 * active spans construction to dispose. updated becomes true on the first update and stays
	 * true. viewDirty is set by updateCamera and cleared at the end of render, which tells
	 * renderTunnel whether cameraTransform is fresh.
	 */
	public boolean active, inverted, updated, viewDirty;

	/**
	 * The stream must hold the mode byte, then the mode's own data, then the tracks, because the
	 * setup call consumes its data before loadTracks runs.
	 */
	public LevelScene(int levelId, byte[] streamData) throws Exception
	{
		System.gc();

		// With colour clearing off, graphics.clear resets only depth, so pixels from the previous
		// frame stay wherever the scene draws nothing.
		background.setColorClearEnable(false);
		background.setDepthClearEnable(true);
		background.setColor(0xFF0000);

		DataInputStream stream = new DataInputStream(new ByteArrayInputStream(streamData));
		this.levelId = levelId;
		this.mode = stream.readByte();

		switch(mode)
		{
			case 0:
			{
				setupPathScene(stream);
				break;
			}
			case 2:
			{
				setupGlowScene(stream);
				break;
			}
			case 1:
			{
				setupOverheadScene(stream);
				break;
			}
			case 3:
			{
				setupFogScene(stream);
				break;
			}
		}

		loadTracks(stream);

		System.gc();
		active = true;
	}

	/**
	 * Reads the eight tracks in this fixed order after loopLength. The noise track is not read
	 * here; loadQuad reads it in the glow scene only.
	 */
	public final void loadTracks(DataInputStream stream) throws Exception
	{
		loopLength = stream.readInt();
		fovTrack = new KeyframeTrack(stream);
		pitchTrack = new KeyframeTrack(stream);
		yawTrack = new KeyframeTrack(stream);
		rollTrack = new KeyframeTrack(stream);
		panXTrack = new KeyframeTrack(stream);
		panYTrack = new KeyframeTrack(stream);
		panZTrack = new KeyframeTrack(stream);
		speedTrack = new KeyframeTrack(stream);
	}

	/**
	 * Reads only the inverted flag from the stream. The fog placed on appearances 15 and 16 of the
	 * tunnel node has a starting colour that renderTunnel overwrites on every frame.
	 */
	public final void setupFogScene(DataInputStream stream) throws Exception
	{
		SceneRenderer.setEnvironment(3);

		inverted = stream.readBoolean();
		// Pushes the near clip plane from the default 100 out to 300 for this mode only.
		nearPlane = 300;
		tunnelNode = SceneRenderer.sceneNodes[0];
		light = new Light();
		light.setMode(Light.OMNI);

		tunnelFog = new Fog();
		tunnelFog.setLinear(800, 1000);
		tunnelFog.setColor(0xFF00FF);

		Appearance tunnelAppearanceA = SceneRenderer.getAppearance(tunnelNode, 15);
		Appearance tunnelAppearanceB = SceneRenderer.getAppearance(tunnelNode, 16);

		tunnelAppearanceA.setFog(tunnelFog);
		tunnelAppearanceB.setFog(tunnelFog);
	}

	/**
	 * Stream order is the quad with its noise track, seven ring parameters, then the layers.
	 * slotSpan and the ring parameters must be set before the segment loop, because each Segment
	 * is built from them.
	 */
	public final void setupGlowScene(DataInputStream stream) throws Exception
	{
		SceneRenderer.setEnvironment(2);

		loadQuad(stream, true);

		segmentLength = stream.readInt();
		baseOffset = stream.readInt();
		radiusA = stream.readFloat();
		radiusB = stream.readFloat();
		ringRadius = stream.readFloat();
		segmentCount = stream.readInt();
		twist = stream.readFloat();

		Node backPlaneNode = SceneRenderer.sceneNodes[0];
		loadLayers(stream, new Node[]
		{
			backPlaneNode
		});

		// For example, baseOffset 400 gives 501 scroll units per slot.
		slotSpan = baseOffset + 101;
		tunnelNode = SceneRenderer.sceneNodes[1];
		ringNode = SceneRenderer.sceneNodes[2];

		segments = new Segment[segmentCount];
		// The first fill uses slot 0, so each segment's absolute index equals its array position,
		// 0 to segmentCount - 1.
		for(int i = 0; i < segmentCount; i++)
		{
			createSegment(0, i);
		}

		floorTexture = SceneRenderer.textures[0];
		sideTexture = SceneRenderer.textures[1];
		Texture2D glowTexture = SceneRenderer.textures[2];

		// This one compositing mode is shared by the ring, glow and both sphere appearances.
		CompositingMode compositing = new CompositingMode();
		compositing.setBlending(CompositingMode.REPLACE);
		compositing.setAlphaWriteEnable(false);
		compositing.setColorWriteEnable(true);
		compositing.setDepthWriteEnable(true);
		compositing.setDepthTestEnable(true);

		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(PolygonMode.CULL_NONE);
		polygonMode.setPerspectiveCorrectionEnable(SceneRenderer.supportsPerspectiveCorrection);

		PolygonMode polygonMode2 = new PolygonMode();
		Material material = new Material();

		skyAppearance = new Appearance();
		skyAppearance.setPolygonMode(polygonMode2);
		skyAppearance.setMaterial(material);

		// The ring node gets two appearances, one textured with the glow texture and one
		// untextured. glowAppearance has its own Material, so renderGlow can change its diffuse
		// colour without touching the shared material.
		Appearance glowAppearanceNative = new Appearance();
		glowAppearanceNative.setCompositingMode(compositing);
		glowAppearanceNative.setPolygonMode(polygonMode2);
		glowAppearanceNative.setMaterial(material);
		glowAppearanceNative.setTexture(0, glowTexture);

		SceneRenderer.setAppearance(ringNode, glowAppearanceNative, 23);

		glowAppearance = new Appearance();
		glowAppearance.setCompositingMode(compositing);
		glowAppearance.setPolygonMode(polygonMode2);
		glowAppearance.setMaterial(new Material());

		SceneRenderer.setAppearance(ringNode, glowAppearance, 24);

		SceneRenderer.applyAppearance(tunnelNode, skyAppearance);

		floorAppearance = new Appearance();
		floorAppearance.setPolygonMode(polygonMode);
		floorAppearance.setTexture(0, floorTexture);
		// FUNC_REPLACE makes the texel colour replace the incoming fragment colour on the floor
		// quad.
		floorTexture.setBlending(Texture2D.FUNC_REPLACE);

		light = new Light();
		light.setMode(Light.DIRECTIONAL);
		light.setIntensity(1.2F);

		PolygonMode spherePolygonMode = new PolygonMode();
		PolygonMode spherePolygonMode2 = new PolygonMode();
		// Front-face culling on this second sphere appearance makes it draw only back faces. It
		// goes to index 38 of the back-plane node, while the first appearance covers the rest.
		spherePolygonMode2.setCulling(PolygonMode.CULL_FRONT);

		Appearance sphereAppearance = new Appearance();
		sphereAppearance.setCompositingMode(compositing);
		sphereAppearance.setMaterial(material);
		sphereAppearance.setPolygonMode(spherePolygonMode);
		sphereAppearance.setTexture(0, sideTexture);

		Appearance sphereAppearance2 = new Appearance();
		sphereAppearance2.setCompositingMode(compositing);
		sphereAppearance2.setMaterial(material);
		sphereAppearance2.setPolygonMode(spherePolygonMode2);
		sphereAppearance2.setTexture(0, sideTexture);

		SceneRenderer.applyAppearance(backPlaneNode, sphereAppearance);
		SceneRenderer.setAppearance(backPlaneNode, sphereAppearance2, 38);

		CompositingMode floorCompositingMode = new CompositingMode();
		floorCompositingMode.setBlending(CompositingMode.REPLACE);
		floorCompositingMode.setAlphaWriteEnable(false);
		floorCompositingMode.setColorWriteEnable(true);
		floorCompositingMode.setDepthWriteEnable(true);
		floorCompositingMode.setDepthTestEnable(true);

		CompositingMode skyCompositingMode = new CompositingMode();
		skyCompositingMode.setBlending(CompositingMode.REPLACE);
		skyCompositingMode.setAlphaWriteEnable(false);
		skyCompositingMode.setColorWriteEnable(true);
		skyCompositingMode.setDepthWriteEnable(true);
		skyCompositingMode.setDepthTestEnable(true);

		skyAppearance.setCompositingMode(skyCompositingMode);
		floorAppearance.setCompositingMode(floorCompositingMode);
	}

	/**
	 * Reads the half width, top, bottom and depth as ints cast to short, with bottom negated, then
	 * the U and V scales and, when asked, the noise track. The vertices are ordered bottom-right,
	 * bottom-left, top-right, top-left to match quadStrip.
	 */
	public final void loadQuad(DataInputStream stream, boolean hasNoiseTrack) throws Exception
	{
		short halfWidth = (short)stream.readInt();
		short top = (short)stream.readInt();
		short bottom = (short)(-stream.readInt());
		short depth = (short)stream.readInt();
		float uScale = stream.readFloat();
		float vScale = stream.readFloat();
		textureScale = vScale;

		if(hasNoiseTrack)
		{
			noiseTrack = new KeyframeTrack(stream);
		}

		quadTransform = new Transform();
		VertexArray positions = new VertexArray(4, 3, 2);
		quadBuffer = new VertexBuffer();
		// For example, top 500 with bottom read as 200 (stored as -200) gives 700.
		trackLength = top - bottom;
		positions.set(0, 4, new short[]{halfWidth, bottom, depth, (short)(-halfWidth), bottom, depth, halfWidth, top, depth, (short)(-halfWidth), top, depth});
		quadBuffer.setPositions(positions, 1.0F, null);

		// Texture coordinates are quantised to 255 steps and scaled by 1/256 below. For example,
		// uScale 2.0 becomes 510, which renders as about 1.99 repeats.
		short uQuant = (short)(uScale * 255);
		short vQuant = (short)(vScale * 255);
		short[] uvData = {0, 0, uQuant, 0, 0, vQuant, uQuant, vQuant};

		VertexArray texCoords = new VertexArray(uvData.length / 2, 2, 2);
		texCoords.set(0, uvData.length / 2, uvData);
		quadBuffer.setTexCoords(0, texCoords, 1.0F / 256, null);
		normals.set(0, 4, normalData);
		quadBuffer.setNormals(normals);
	}

	/**
	 * Stream order is the quad without a noise track, then the layers. In the shapes array, layer
	 * nodeIndex 0 selects the second scene node and nodeIndex 1 the first.
	 */
	public final void setupOverheadScene(DataInputStream stream) throws Exception
	{
		SceneRenderer.setEnvironment(1);

		PolygonMode shapePolygonMode = new PolygonMode();
		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(PolygonMode.CULL_NONE);
		polygonMode.setPerspectiveCorrectionEnable(SceneRenderer.supportsPerspectiveCorrection);

		CompositingMode compositing = new CompositingMode();
		compositing.setBlending(CompositingMode.REPLACE);
		compositing.setAlphaWriteEnable(false);
		compositing.setColorWriteEnable(true);
		compositing.setDepthWriteEnable(true);
		compositing.setDepthTestEnable(true);

		floorTexture = SceneRenderer.textures[0];
		Texture2D dimTexture = SceneRenderer.textures[1];
		Texture2D brightTexture = SceneRenderer.textures[2];

		Material dimMaterial = new Material();
		dimMaterial.setShininess(0);
		dimMaterial.setColor(Material.AMBIENT, 0xFF333333);
		dimMaterial.setColor(Material.SPECULAR, 0xFFF00000);
		dimMaterial.setColor(Material.EMISSIVE, 0xFF7F7F7F);
		dimMaterial.setColor(Material.DIFFUSE, 0xFFFFCCCC);

		Material brightMaterial = new Material();
		brightMaterial.setShininess(127);
		brightMaterial.setColor(Material.AMBIENT, 0xFFFF7755);
		brightMaterial.setColor(Material.SPECULAR, 0xFF00FFFF);
		brightMaterial.setColor(Material.DIFFUSE, 0xFF999999);

		floorAppearance = new Appearance();
		floorAppearance.setPolygonMode(polygonMode);
		floorAppearance.setCompositingMode(compositing);
		floorAppearance.setTexture(0, floorTexture);
		floorAppearance.setMaterial(brightMaterial);

		Appearance dimAppearance = new Appearance();
		dimAppearance.setPolygonMode(shapePolygonMode);
		dimAppearance.setCompositingMode(compositing);
		dimAppearance.setTexture(0, dimTexture);
		dimAppearance.setMaterial(dimMaterial);

		Appearance brightAppearance = new Appearance();
		brightAppearance.setPolygonMode(shapePolygonMode);
		brightAppearance.setCompositingMode(compositing);
		brightAppearance.setTexture(0, brightTexture);
		brightAppearance.setMaterial(dimMaterial);

		Node groupNode = SceneRenderer.sceneNodes[0];
		Node groupNode2 = SceneRenderer.sceneNodes[1];

		SceneRenderer.applyAppearance(groupNode, dimAppearance);
		SceneRenderer.applyAppearance(groupNode2, brightAppearance);

		loadQuad(stream, false);

		Node[] shapes = new Node[]
		{
			groupNode2, groupNode
		};

		loadLayers(stream, shapes);
		light = new Light();
		light.setMode(Light.OMNI);
	}

	/**
	 * Reads the quad, then the layers, then the Path. The decal texture wraps the overlay image in
	 * a separate Texture2D, so scrollFloor moves only the overlay's texture transform. When no
	 * overlay texture exists, both decal appearances get a null texture.
	 */
	public final void setupPathScene(DataInputStream stream) throws Exception
	{
		SceneRenderer.setEnvironment(0);

		PolygonMode polygonMode = new PolygonMode();
		polygonMode.setCulling(PolygonMode.CULL_NONE);

		PolygonMode floorPolygonMode = new PolygonMode();
		floorPolygonMode.setCulling(PolygonMode.CULL_NONE);
		floorPolygonMode.setPerspectiveCorrectionEnable(SceneRenderer.supportsPerspectiveCorrection);

		CompositingMode compositing = new CompositingMode();
		compositing.setBlending(CompositingMode.REPLACE);
		compositing.setAlphaWriteEnable(false);
		compositing.setColorWriteEnable(true);
		compositing.setDepthWriteEnable(true);
		compositing.setDepthTestEnable(true);

		CompositingMode compositing2 = new CompositingMode();
		compositing2.setBlending(CompositingMode.REPLACE);
		compositing2.setAlphaWriteEnable(false);
		compositing2.setColorWriteEnable(true);
		compositing2.setDepthWriteEnable(true);
		compositing2.setDepthTestEnable(true);
		// A positive depth offset pushes the floor back, and the negative offset of compositing3
		// pulls decals forward, so coplanar decals win the depth test over the floor.
		compositing2.setDepthOffset(10, 10);

		CompositingMode compositing3 = new CompositingMode();
		compositing3.setBlending(CompositingMode.REPLACE);
		compositing3.setAlphaWriteEnable(false);
		compositing3.setColorWriteEnable(true);
		compositing3.setDepthWriteEnable(true);
		compositing3.setDepthTestEnable(true);
		compositing3.setDepthOffset(-10, -10);

		Texture2D skyTexture = SceneRenderer.textures[0];
		floorTexture = SceneRenderer.textures[1];
		Texture2D wallTexture = SceneRenderer.textures[2];
		overlayTexture = SceneRenderer.textures[3];
		Texture2D decalTexture = null;

		if(overlayTexture != null)
		{
			decalTexture = new Texture2D(overlayTexture.getImage());
		}

		Material material = new Material();
		material.setShininess(0);
		material.setColor(Material.AMBIENT, 0);
		material.setColor(Material.SPECULAR, 0);
		material.setColor(Material.EMISSIVE, 0xFF7F7F7F);
		material.setColor(Material.DIFFUSE, 0xFF999999);

		skyAppearance = new Appearance();
		skyAppearance.setPolygonMode(polygonMode);
		skyAppearance.setCompositingMode(compositing);
		skyAppearance.setTexture(0, skyTexture);
		skyAppearance.setMaterial(material);

		floorAppearance = new Appearance();
		floorAppearance.setPolygonMode(floorPolygonMode);
		floorAppearance.setCompositingMode(compositing2);
		floorAppearance.setTexture(0, floorTexture);
		floorTexture.setBlending(Texture2D.FUNC_REPLACE);

		Appearance wallAppearance = new Appearance();
		wallAppearance.setPolygonMode(polygonMode);
		wallAppearance.setCompositingMode(compositing);
		wallAppearance.setMaterial(material);
		wallAppearance.setTexture(0, wallTexture);

		Appearance decalAppearance = new Appearance();
		decalAppearance.setPolygonMode(polygonMode);
		decalAppearance.setCompositingMode(compositing3);
		decalAppearance.setMaterial(material);
		decalAppearance.setTexture(0, overlayTexture);

		Appearance decalAppearance2 = new Appearance();
		decalAppearance2.setPolygonMode(polygonMode);
		decalAppearance2.setCompositingMode(compositing3);
		decalAppearance2.setMaterial(material);
		decalAppearance2.setTexture(0, decalTexture);

		rootNode = SceneRenderer.sceneNodes[0];
		Node wallNodeA = SceneRenderer.sceneNodes[1];
		Node wallNodeB = SceneRenderer.sceneNodes[2];
		Node decalNode = SceneRenderer.sceneNodes[3];

		SceneRenderer.applyAppearance(rootNode, skyAppearance);
		SceneRenderer.applyAppearance(wallNodeA, wallAppearance);
		SceneRenderer.applyAppearance(wallNodeB, wallAppearance);
		SceneRenderer.applyAppearance(decalNode, decalAppearance);
		SceneRenderer.setAppearance(decalNode, decalAppearance2, 26);

		loadQuad(stream, false);

		// Layer nodeIndex values 0 to 3 pick the decal, second wall, first wall and root nodes in
		// that order.
		Node[] shapes = new Node[]
		{
			decalNode, wallNodeB, wallNodeA, rootNode
		};
		loadLayers(stream, shapes);
		path = new Path(stream);
		path.appearance = skyAppearance;

		light = new Light();
		light.setMode(Light.DIRECTIONAL);

		// Only level 9 gets linear fog from 3000 to 6000, and only on the walls and floor.
		if(levelId == 9)
		{
			fog = new Fog();
			fog.setLinear(3000, 6000);
			fog.setColor(0xFFCCCCFF);
			wallAppearance.setFog(fog);
			floorAppearance.setFog(fog);
		}
	}

	/**
	 * Example with loopLength 100: frame reaching 100 becomes 1. In levels 9 and 10, scroll is
	 * also zeroed and the loop restarts. In other levels of modes 0 to 2, frame is set to 99, so
	 * every later update counts to 100 and drops back to 99, holding the last keyframe. Mode 3
	 * restarts at 1.
	 */
	public final void update()
	{
		if(!active)
		{
			return;
		}

		updated = true;
		frame++;
		ticks++;

		if(frame == loopLength)
		{
			frame = 1;
			boolean loopScene = levelId == 9 || levelId == 10;

			if(loopScene)
			{
				scroll = 0;
			}

			if((mode == 2 || mode == 1 || mode == 0) && !loopScene)
			{
				frame = loopLength - 1;
			}
		}

		// The speed is added after any wrap, so right after a reset scroll equals the speed
		// sampled at the new frame.
		float speed = speedTrack.valueAt(frame);
		scroll += speed;
		distance += speed;
		updateCamera();

		switch(mode)
		{
			case 2:
			{
				scrollSegments();
				break;
			}
			case 1:
			{
				scrollTexture();
				break;
			}
			case 0:
			{
				scrollFloor();
				break;
			}
		}
	}

	/**
	 * Builds roll about Z, then yaw about Y, then pitch about X, then the pan. Because each step
	 * post-multiplies, the pan acts along the already rotated axes. The aspect ratio is fixed at
	 * 1.
	 */
	public final void updateCamera()
	{
		float currentFrame = frame;
		cameraTransform.setIdentity();
		camera.setPerspective(fovTrack.valueAt(currentFrame), 1, nearPlane, farPlane);
		cameraTransform.postRotate(rollTrack.valueAt(currentFrame), 0, 0, 1);
		cameraTransform.postRotate(yawTrack.valueAt(currentFrame), 0, 1, 0);
		cameraTransform.postRotate(pitchTrack.valueAt(currentFrame), 1, 0, 0);
		cameraTransform.postTranslate(panXTrack.valueAt(currentFrame), panYTrack.valueAt(currentFrame), panZTrack.valueAt(currentFrame));
		viewDirty = true;
	}

	/**
	 * Example: distance 1750, trackLength 700 and textureScale 1.5 give 2.5 * 1.5 = 3.75, so the V
	 * offset is 0.75. The overlay drifts 0.007 per tick regardless of speed and wraps about every
	 * 143 ticks.
	 */
	public final void scrollFloor()
	{
		Transform transform = new Transform();
		float ratio = distance / trackLength;
		float yOffset = ratio * textureScale % 1;
		transform.postTranslate(0, yOffset, 0);
		floorTexture.setTransform(transform);

		if(overlayTexture != null)
		{
			// Reset so the overlay's offset does not include the floor's.
			transform.setIdentity();
			float yOffset2 = ticks * 0.007F % 1.0F;
			transform.postTranslate(0, yOffset2, 0);
			overlayTexture.setTransform(transform);
		}
	}

	/**
	 * Example with slotSpan 501 and segmentCount 6: scroll 1002 gives slot 2. If lastSlot was 1,
	 * entries move down one place and a segment with absolute index 7 fills position 5. Each call
	 * shifts by at most one entry, even if slot has advanced further.
	 */
	public final void scrollSegments()
	{
		int slot = (int)(scroll / slotSpan);

		if(slot > lastSlot)
		{
			lastSlot = slot;

			for(int i = 1; i < segmentCount; i++)
			{
				segments[i - 1] = segments[i];
			}

			// Index slot+segmentCount-1 minus slot always lands in the last array entry.
			createSegment(slot, (slot + segmentCount) - 1);
		}

		for(int i = 0; i < segmentCount; i++)
		{
			segments[i].scroll();
		}

		Transform transform = new Transform();
		// The noise track is sampled by ticks rather than frame, so it keeps changing after frame
		// is held.
		float yOffset = scroll * 5e-05F * noiseTrack.valueAt(ticks) % 1.0F;
		transform.postTranslate(0, yOffset, 0);
		floorTexture.setTransform(transform);
	}

	/**
	 * Uses the same V offset as scrollFloor. It also drifts U by 0.0005 per tick, which wraps
	 * every 2000 ticks.
	 */
	public final void scrollTexture()
	{
		Transform transform = new Transform();
		float ratio = distance / trackLength;
		float yOffset = ratio * textureScale;
		float xOffset = 0.0005F * ticks % 1;
		transform.postTranslate(xOffset, yOffset % 1.0F, 0);
		floorTexture.setTransform(transform);
	}

	public final void render(Graphics3D graphics)
	{
		if(!active)
		{
			return;
		}

		// Guarantees the camera and tracks are sampled once before the first frame is drawn.
		if(!updated)
		{
			update();
		}

		graphics.clear(background);
		graphics.setCamera(camera, cameraTransform);

		switch(mode)
		{
			case 2:
			{
				renderGlow(graphics);
				break;
			}
			case 1:
			{
				renderOverhead(graphics);
				break;
			}
			case 3:
			{
				renderTunnel(graphics);
				break;
			}
			case 0:
			{
				renderPath(graphics);
				break;
			}
		}

		viewDirty = false;
	}

	public final void renderTunnel(Graphics3D graphics)
	{
		// This method translates cameraTransform in place to position the light. If no update ran
		// since the last render, the camera is rebuilt and bound again so the offset does not pile
		// up or shift the view.
		if(!viewDirty)
		{
			updateCamera();
			graphics.setCamera(camera, cameraTransform);
		}

		// blendT = |cos(ticks * 0.05)| lies in 0 to 1. When not inverted, red stays 255, green
		// stays 0 and blue is 255 * (1 - blendT), so the fog moves between 0xFF0000 and 0xFF00FF.
		// When inverted, green takes that role, moving between magenta and white.
		float blendT = (float)Math.cos(ticks * 0.05F);
		blendT = Math.abs(blendT);
		int red = (int)(255F * blendT + (1.0F - blendT) * 255F);
		int green = (int)(0.0F * blendT + (1.0F - blendT) * 0.0F);
		int blue = (int)(0.0F * blendT + (1.0F - blendT) * 255F);

		if(!inverted)
		{
			tunnelFog.setColor((red << 16) | (green << 8) | blue);
		}
		else
		{
			red = (int)(255F * blendT + (1.0F - blendT) * 255F);
			green = (int)(0.0F * blendT + (1.0F - blendT) * 255F);
			blue = (int)(255F * blendT + (1.0F - blendT) * 255F);
			tunnelFog.setColor((red << 16) | (green << 8) | blue);
		}

		graphics.resetLights();
		// Places the light 63 units down and 63 back in the camera's frame.
		cameraTransform.postTranslate(0.0F, -63F, -63F);
		graphics.addLight(light, cameraTransform);

		Transform transform = new Transform();
		float period = 2006F;
		float progress = scroll % period;
		// For example, 100 ticks become 3500 for animate.
		int timeMillis = (int)(ticks * 35L);
		tunnelNode.animate(timeMillis);

		// Two copies are drawn one period apart. Not inverted, they sit at -progress and period -
		// progress. Inverted, the first sits at 2 * period - progress and is flipped about X; the
		// second step then lands after the flip and moves down by period, putting the second copy
		// at period - progress.
		if(inverted)
		{
			transform.postTranslate(0.0F, period * 2.0F, 0.0F);
		}

		transform.postTranslate(0.0F, -progress, 0.0F);

		if(inverted)
		{
			transform.postRotate(180F, 1.0F, 0.0F, 0.0F);
		}

		graphics.render(tunnelNode, transform);
		transform.postTranslate(0.0F, period, 0.0F);
		graphics.render(tunnelNode, transform);
	}

	public final void renderGlow(Graphics3D graphics)
	{
		// Uses frame, not ticks, so the pulse freezes while frame is held. The diffuse colour
		// moves from (59, 62, 255) at blendT 1 to white at 0.
		float blendT = (float)Math.cos(frame * 0.1F);
		blendT = Math.abs(blendT);
		int red = (int)(59F * blendT + (1.0F - blendT) * 255F);
		int green = (int)(62F * blendT + (1.0F - blendT) * 255F);
		int blue = 0xff;
		glowAppearance.getMaterial().setColor(Material.DIFFUSE, (red << 16) | (green << 8) | blue);
		skyAppearance.setTexture(0, sideTexture);
		renderSegments(graphics);
		renderLayers(graphics);
		renderQuad(graphics);
	}

	public final void renderQuad(Graphics3D graphics)
	{
		graphics.render(quadBuffer, quadStrip, floorAppearance, quadTransform);
	}

	/**
	 * The directional light is rotated 40 degrees about X in world space, not relative to the
	 * camera. Each segment draws both nodes at the current scroll.
	 */
	public final void renderSegments(Graphics3D graphics)
	{
		graphics.resetLights();
		Transform transform = new Transform();
		transform.postRotate(40F, 1.0F, 0.0F, 0.0F);
		graphics.addLight(light, transform);

		for(int i = 0; i < segmentCount; i++)
		{
			segments[i].render(graphics, tunnelNode, ringNode, scroll);
		}
	}

	/**
	 * Every layer shares one transform shifted down by scroll. Null entries are skipped.
	 */
	public final void renderLayers(Graphics3D graphics)
	{
		Transform m = new Transform();
		m.postTranslate(0.0F, -scroll, 0.0F);
		// drawIndex is static, so this reset is shared with every other scene instance.
		drawIndex = 0;

		if(layerCount > 0)
		{
			for(int i = 0; i < layerCount; i++)
			{
				if(layers[i] != null)
				{
					layers[i].draw(graphics, frame, m);
				}
			}
		}
	}

	/**
	 * The light sits at the camera's position offset by (0, 190, -696) along world axes. The
	 * layers are drawn under an omni light at intensity 1, and the quad under an ambient light at
	 * 1.5 + cos(ticks / 10) / 2, which ranges from 1.0 to 2.0 about every 63 ticks.
	 */
	public final void renderOverhead(Graphics3D graphics)
	{
		graphics.resetLights();
		Transform lightTransform = new Transform();
		lightTransform.postTranslate(0.0F, 190F, -696F);
		lightTransform.postMultiply(cameraTransform);
		graphics.addLight(light, lightTransform);
		light.setMode(Light.OMNI);
		light.setIntensity(1.0F);
		renderLayers(graphics);
		graphics.resetLights();
		light.setMode(Light.AMBIENT);
		double breath = Math.cos(ticks / 10F) / 2D;
		light.setIntensity((float)(1.5D + breath));
		graphics.addLight(light, lightTransform);
		renderQuad(graphics);
	}

	public final void renderPath(Graphics3D graphics)
	{
		graphics.resetLights();
		Transform lightTransform = new Transform();
		// Tilts the light 20 degrees about X before applying the camera transform.
		lightTransform.postRotate(-20F, 1.0F, 0.0F, 0.0F);
		lightTransform.postMultiply(cameraTransform);
		graphics.addLight(light, lightTransform);

		PanelMesh firstSprite = pathSpriteAt(0);
		// The cycle length comes from the first sprite's height, which treats every sprite as that
		// height. distance is truncated to int before the modulo.
		int spriteHeight = (int)firstSprite.height;
		int cycleHeight = spriteHeight * path.count;
		// Example: height 100, count 5, distance 1250. 1250 % 500 = 250, so ratio 2.5 and
		// spriteIndex 2. Drawing starts at -450 + 100 = -350 with sprite 3.
		float ratio = (float)((int)distance % cycleHeight) / spriteHeight;
		int spriteIndex = (int)ratio;

		Transform spriteTransform = new Transform();
		spriteTransform.postTranslate(0.0F, ((-4F * firstSprite.height) - ((ratio - spriteIndex) * firstSprite.height)), 0.0F);

		// Draws eight sprites, from spriteIndex + 1 to spriteIndex + 8 with wrap-around. Each one
		// first moves up by its own height.
		for(int i = 1; i < 9; i++)
		{
			PanelMesh sprite = pathSpriteAt(i + spriteIndex);
			spriteTransform.postTranslate(0.0F, sprite.height, 0.0F);
			sprite.draw(graphics, spriteTransform);
		}

		renderLayers(graphics);
		renderQuad(graphics);
	}

	/**
	 * Wraps by repeated subtraction. For example, with count 5, index 12 becomes 7, then 2.
	 */
	public final PanelMesh pathSpriteAt(int index)
	{
		if(index < path.count)
		{
			return path.sprites[index];
		}
		else
		{
			return pathSpriteAt(index - path.count);
		}
	}

	/**
	 * The array position is the absolute index minus the current slot, while the Segment itself
	 * receives the absolute index.
	 */
	public final void createSegment(int slot, int absoluteIndex)
	{
		segments[absoluteIndex - slot] = new Segment(absoluteIndex, segmentLength, radiusA, radiusB, ringRadius, slotSpan, twist);
	}

	/**
	 * The active check makes repeat calls do nothing. It unbinds the camera and lights from the
	 * graphics context before dropping the scene's references.
	 */
	public final void dispose(Graphics3D graphics)
	{
		if(!active)
		{
			return;
		}

		active = false;
		graphics.setCamera(null, null);
		graphics.resetLights();
		noiseTrack = null;
		speedTrack = null;
		panZTrack = null;
		panYTrack = null;
		panXTrack = null;
		rollTrack = null;
		yawTrack = null;
		pitchTrack = null;
		fovTrack = null;
		layers = null;
		path = null;
		segments = null;
		glowAppearance = null;
		floorAppearance = null;
		skyAppearance = null;
		sideTexture = null;
		overlayTexture = null;
		floorTexture = null;
		ringNode = null;
		tunnelNode = null;
		rootNode = null;
		tunnelFog = null;
		fog = null;
	}

	/**
	 * Reads count values in stream order. A count of 0 gives an empty array, and a stream that
	 * ends early throws EOFException from DataInputStream.
	 */
	public static final float[] readFloats(DataInputStream stream, int count) throws Exception
	{
		float[] buffer = new float[count];

		for(int i = 0; i < count; i++)
		{
			buffer[i] = stream.readFloat();
		}

		return buffer;
	}

	public static final boolean[] readBooleans(DataInputStream stream, int count) throws Exception
	{
		boolean[] buffer = new boolean[count];

		for(int i = 0; i < count; i++)
		{
			buffer[i] = stream.readBoolean();
		}

		return buffer;
	}

	public static final byte[] readBytes(DataInputStream stream, int count) throws Exception
	{
		byte[] buffer = new byte[count];

		for(int i = 0; i < count; i++)
		{
			buffer[i] = stream.readByte();
		}

		return buffer;
	}

	/**
	 * Each Ribbon reads its own data from the stream, and its nodeIndex must be a valid index into
	 * shapes. With a count of 0 or less, layers keeps its old value and renderLayers draws
	 * nothing.
	 */
	public final void loadLayers(DataInputStream stream, Node[] shapes) throws Exception
	{
		layerCount = stream.readInt();

		if(layerCount > 0)
		{
			layers = new Ribbon[layerCount];
			for(int i = 0; i < layerCount; i++)
			{
				layers[i] = new Ribbon(stream);
				layers[i].node = shapes[layers[i].nodeIndex];
			}

		}
	}

	/**
	 * Static counter shared by all instances. renderLayers sets it to 0 before each layer pass.
	 */
	public static int drawIndex;
}
