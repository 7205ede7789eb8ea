/**
 * Moves a projectile from a start point to a target along a parabolic path and builds the model it
 * is drawn with. setTarget works out velocities so the projectile reaches the target point when
 * elapsed reaches durationFrames + 1. Before the first advance, setTarget also places the
 * projectile speed units along the line toward the target. advance moves the projectile a number
 * of frames, derives yaw and pitch from its velocity and steps the animation frame of spotAnim's
 * sequence. createModel takes a copy of spotAnim's model, poses it with the current frame and
 * pitch, then scales and lights it.
 */
final class Projectile extends Renderable {

	public final int endX;
	public final int durationFrames;
	private double velocityX;
	private double velocityY;
	private double planarDistance;
	private double velocityZ;
	private double acceleration;
	private boolean launched = false;
	private final int startX;
	private final int startY;
	private final int startZ;
	public final int sourceLevel;
	public double posX;
	public double posY;
	public double posZ;
	private final int angle;
	private final int speed;
	public final int targetIndex;
	private final ItemDef spotAnim;
	private int frameIndex;
	private int frameRemainder;
	public int yawAngle;
	private int pitchAngle;
	public final int height;

	public Projectile(int angle, int sourceLevel, int endX, int durationFrames, int speed, int height, int startZ, int startY, int startX, int targetIndex, int spotAnimIndex) {
		this.spotAnim = ItemDef.instances[spotAnimIndex];
		this.height = height;
		this.startX = startX;
		this.startY = startY;
		this.startZ = startZ;
		this.endX = endX;
		this.durationFrames = durationFrames;
		this.angle = angle;
		this.speed = speed;
		this.targetIndex = targetIndex;
		this.sourceLevel = sourceLevel;
		this.launched = false;
	}

	@Override
	public final Model createModel() {
		Model model = spotAnim.getModel();
		if (model == null) {
			return null;
		}
		// frame stays -1 when spotAnim has no sequence, and the copy is then drawn without
		// applying a frame.
		int frame = -1;
		if (spotAnim.sequence != null) {
			frame = spotAnim.sequence.frameIds[frameIndex];
		}
		Model copy = new Model(true, ObjectDef.isNullId(frame), false, model);
		if (frame != -1) {
			copy.groupByLabel();
			copy.applyFrame(frame);
			copy.labelGroups = null;
			copy.faceLabels = null;
		}
		// Scaling runs only when a factor differs from 128; scaleX is passed for the first two
		// axes and scaleY for the third.
		if (spotAnim.scaleX != 128 || spotAnim.scaleY != 128) {
			copy.scale(spotAnim.scaleX, spotAnim.scaleX, spotAnim.scaleY);
		}
		copy.setPitch(pitchAngle);
		copy.applyLighting(64 + spotAnim.ambient, 850 + spotAnim.contrast, -30, -50, -30, true);
		return copy;
	}

	public final void setTarget(int elapsed, int targetY, int targetZ, int targetX) {
		if (!launched) {
			// Only before the first advance is the start point moved speed units along the line
			// toward the target, with posZ reset to startZ.
			double dx = targetX - startX;
			double dy = targetY - startY;
			double distance = Math.sqrt(dx * dx + dy * dy);
			posX = startX + (dx * speed) / distance;
			posY = startY + (dy * speed) / distance;
			posZ = startZ;
		}
		// remaining is the number of frames left. With durationFrames 10 and elapsed 4 it is 7, so
		// velocityX and velocityY each cover one seventh of the gap per frame.
		double remaining = (durationFrames + 1 - elapsed);
		velocityX = (targetX - posX) / remaining;
		velocityY = (targetY - posY) / remaining;
		planarDistance = Math.sqrt(velocityX * velocityX + velocityY * velocityY);
		if (!launched) {
			// Vertical speed is set only before launch, from angle and the horizontal speed per
			// frame; later calls keep it and change only acceleration.
			velocityZ = -planarDistance * Math.tan(angle * 0.02454369);
		}
		// Solves posZ + velocityZ * r + acceleration * r * r / 2 = targetZ for r = remaining, the
		// same motion advance applies, so the arc ends at targetZ.
		acceleration = 2.0 * (targetZ - posZ - velocityZ * remaining) / (remaining * remaining);
	}

	public final void advance(int frames) {
		launched = true;
		posX += velocityX * frames;
		posY += velocityY * frames;
		// posZ takes the constant-acceleration step for the whole span of frames before velocityZ
		// is raised by acceleration times frames.
		posZ += velocityZ * frames + 0.5 * acceleration * frames * frames;
		velocityZ += acceleration * frames;
		// The angle from atan2 is scaled and masked into 0..2047. Motion straight along +Y gives
		// atan2 0 and so a yaw of 1024.
		yawAngle = ((int) (Math.atan2(velocityX, velocityY) * 325.949) + 1024 & 0x7FF);
		pitchAngle = ((int) (Math.atan2(velocityZ, planarDistance) * 325.949)) & 0x7FF;
		if (spotAnim.sequence != null) {
			// Frame i lasts getFrameDuration(i) + 1 ticks. Leftover ticks carry over in
			// frameRemainder, and frameIndex wraps to 0 at frameCount.
			for (frameRemainder += frames; frameRemainder > spotAnim.sequence.getFrameDuration(frameIndex); ) {
				frameRemainder -= spotAnim.sequence.getFrameDuration(frameIndex) + 1;
				frameIndex++;
				if (frameIndex >= spotAnim.sequence.frameCount) {
					frameIndex = 0;
				}
			}
		}
	}
}
