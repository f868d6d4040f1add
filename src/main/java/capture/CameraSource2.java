package capture;

import com.quanoria.bridj.win.lib.MediaFoundation;
import com.quanoria.bridj.win.lib.MediaFoundationPlatform;
import com.quanoria.bridj.win.lib.MediaFoundationReadWrite;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bridj.BridJ;
import org.bridj.Pointer;
import org.bridj.cpp.com.COMRuntime;
import org.bridj.cpp.com.IUnknown;
import org.bridj.cpp.com.OLELibrary;

import capture.WebcamDriver.ExtendedFrameListener;
import capture.WebcamDriver.FrameFormat;

/**
 * A simple, straight implemntation that uses the newer Media Foundation
 * interfaces.
 */
public final class CameraSource2 extends BaseCaptureSystem implements CaptureSystem {

	public CameraSource2(String id) {
		super(id);

		// Only let BridJ log severe messages
		BridJ.setMinLogLevel(Level.SEVERE);
	}

	@SuppressWarnings("unchecked")
	public List<WebcamDriver> getDevices() {
		MediaFoundationPlatform.startup();

		// Allocate memory for the array to hold information about the devices
		Pointer<Pointer<Pointer<MediaActivate>>> sources = Pointer.allocatePointerPointer(MediaActivate.class);
		Pointer<Pointer<MediaAttributes>> attributes = Pointer.allocatePointer(MediaAttributes.class);
		Pointer<Pointer<?>> friendlyName = Pointer.allocatePointer();
		Pointer<Pointer<?>> symbolicLink = Pointer.allocatePointer();
		Pointer<Integer> pcSources = Pointer.allocateInt();

		// Step 1: Create an attribute store to hold search criteria
		ComHelper.checkResult("MFCreateAttributes", MediaFoundationPlatform.MFCreateAttributes(attributes, 1));

		// Step 2: Request video capture devices.
		MediaAttributes deviceAttributes = attributes.get().get();
		ComHelper.checkResult("SetGUID", deviceAttributes.SetGUID(MediaFoundation.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE, MediaFoundation.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_VIDCAP_GUID));

		// Step 3: Enumerate the video capture devices.
		ComHelper.checkResult("MFEnumDeviceSources", MediaFoundation.MFEnumDeviceSources(attributes.get(), sources, pcSources));
		// The same int cell is reused below as the length output of GetAllocatedString, so the
		// count is copied here before the loop overwrites it.
		int sourceCount = pcSources.getInt();
		List<WebcamDriver> devices = new ArrayList<WebcamDriver>(sourceCount);
		for (int x = 0; x < sourceCount; x++) {
			Pointer<MediaActivate> sourcePtr = sources.get().get(x);
			MediaActivate source = sourcePtr.get();

			// Extract the friendly name of the device, and not just the symbolic link name of the device
			ComHelper.checkResult("GetAllocatedString(FriendlyName) " + x + " ", source.GetAllocatedString(MediaFoundation.MF_DEVSOURCE_ATTRIBUTE_FRIENDLY_NAME, friendlyName, pcSources));
			ComHelper.checkResult("GetAllocatedString(SymbolicLink) " + x + " ", source.GetAllocatedString(MediaFoundation.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_VIDCAP_SYMBOLIC_LINK, symbolicLink, pcSources));

			String deviceName = ((Pointer<Byte>) symbolicLink.get()).getWideCString();
			String deviceFriendlyName = ((Pointer<Byte>) friendlyName.get()).getWideCString();
			CameraDevice dev = new CameraDevice(deviceName, deviceFriendlyName);
			devices.add(dev);

			// Release
			OLELibrary.CoTaskMemFree(friendlyName.get());
			OLELibrary.CoTaskMemFree(symbolicLink.get());
			ComHelper.release(sourcePtr);
		}
		ComHelper.checkResult("MFShutdown", MediaFoundationPlatform.MFShutdown());

		// Release
		OLELibrary.CoTaskMemFree(sources.get());
		ComHelper.releasePointer(attributes);
		pcSources.release();
		friendlyName.release();
		symbolicLink.release();
		sources.release();
		return devices;
	}

	final class CameraDevice extends AbstractVideoDevice {
		protected CameraDevice(String id, String name) {
			super(id, name);
			setDriver(new CaptureSession());
		}

		final class CaptureSession implements VideoDriver {
			private FrameFormat currentFormat = null;
			private FrameFormat lastFormat = null;
			private Map<Long, FrameFormat[]> formatsByPixelFormat = null;
			private FrameScaler scaler = null;
			private MediaActivate activeSource = null;
			private MediaSource mediaSource = null;
			private SourceReader sourceReader = null;

			private byte[] frameBuffer = null;

			private int[] pixels = null;
			private Object[] frameArgs = null;
			private byte[][] planes = null;
			private byte[][] outputBuffers = null;

			private volatile long lastSampleTime = 0;
			private int emptyReadCount = 0;

			public CaptureSession() {
			}

			@SuppressWarnings("unchecked")
			public void initialize(Map<String,Object> config) throws Exception {
				// Create a source reader based off the current source
				MediaFoundationPlatform.startup();

				// Allocate memory for the array to hold information about the devices
				Pointer<Pointer<Pointer<MediaActivate>>> sources = Pointer.allocatePointerPointer(MediaActivate.class);
				Pointer<Pointer<MediaAttributes>> attributes = Pointer.allocatePointer(MediaAttributes.class);
				Pointer<Pointer<?>> symbolicLink = Pointer.allocatePointer();
				Pointer<Integer> pcSources = Pointer.allocateInt();

				// Step 1: Create an attribute store to hold search criteria
				ComHelper.checkResult("MFCreateAttributes " + CameraDevice.this.getId(), MediaFoundationPlatform.MFCreateAttributes(attributes, 1));

				// Step 2: Request video capture devices.
				MediaAttributes deviceAttributes = attributes.get().get();
				ComHelper.checkResult("SetGUID " + CameraDevice.this.getId(), deviceAttributes.SetGUID(MediaFoundation.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE, MediaFoundation.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_VIDCAP_GUID));

				// Step 3: Enumerate through the list again.
				ComHelper.checkResult("MFEnumDeviceSources " + CameraDevice.this.getId(), MediaFoundation.MFEnumDeviceSources(attributes.get(), sources, pcSources));
				int sourceCount = pcSources.getInt();
				for (int x = 0; x < sourceCount; x++) {
					Pointer<MediaActivate> sourcePtr = sources.get().get(x);
					MediaActivate source = sourcePtr.get();

					// Extract the symbolic link name of the device
					ComHelper.checkResult("GetAllocatedString(SymbolicLink) " + x + " ", source.GetAllocatedString(MediaFoundation.MF_DEVSOURCE_ATTRIBUTE_SOURCE_TYPE_VIDCAP_SYMBOLIC_LINK, symbolicLink, pcSources));

					// Find if this is the device we should be using
					String deviceName = ((Pointer<Byte>) symbolicLink.get()).getWideCString();
					OLELibrary.CoTaskMemFree(symbolicLink.get());
					// Keeps the matching activation object without releasing it; the other entries,
					// before and after it, are released. If nothing matches, activeSource stays
					// null and the ActivateObject call below fails.
					if (getId().equals(deviceName)) {
						activeSource = source;
						continue;
					}
					ComHelper.release(sourcePtr);
				}

				// Release
				OLELibrary.CoTaskMemFree(sources.get());
				ComHelper.releasePointer(attributes);
				symbolicLink.release();
				sources.release();
				
				// Activate the source
				Pointer<Pointer<?>> mediaSourceWrapper = Pointer.allocatePointer();
				Pointer<Pointer<PresentationDescriptor>> descriptorWrapper = Pointer.allocatePointer(PresentationDescriptor.class);
				Pointer<Pointer<StreamDescriptor>> streams = Pointer.allocatePointer(StreamDescriptor.class);
				Pointer<Pointer<MediaTypeHandler>> handlerWrapper = Pointer.allocatePointer(MediaTypeHandler.class);
				Pointer<Pointer<MediaType>> availableWrapper = Pointer.allocatePointer(MediaType.class);
				Pointer<Guid> majorType = Pointer.allocate(Guid.class);
				Pointer<VariantStruct> size = Pointer.allocate(VariantStruct.class);
				ComHelper.checkResult("ActivateObject " + CameraDevice.this.getId(), activeSource.ActivateObject(COMRuntime.getIID(MediaSource.class), mediaSourceWrapper));
				this.mediaSource = mediaSourceWrapper.get().as(MediaSource.class).get();

				// - Populate the format list of every stream
				ComHelper.checkResult("CreatePresentationDescriptor " + CameraDevice.this.getId(), mediaSource.CreatePresentationDescriptor(descriptorWrapper));
				PresentationDescriptor descriptor = descriptorWrapper.get().get();
				ComHelper.checkResult("GetStreamDescriptorCount " + CameraDevice.this.getId(), descriptor.GetStreamDescriptorCount(pcSources));
				// The format map is built only on the first initialize; later calls reuse it,
				// because close() sets it back to null.
				if (this.formatsByPixelFormat == null) {
					Map<Long, Collection<FrameFormat>> formatLists = new HashMap<Long, Collection<FrameFormat>>();
					int streamCount = pcSources.getInt();
					for (int x = 0; x < streamCount; x++) {
						ComHelper.checkResult("GetStreamDescriptorByIndex " + CameraDevice.this.getId() + "/" + x, descriptor.GetStreamDescriptorByIndex(x, pcSources, streams));
						StreamDescriptor stream = streams.get().get();

						// - Get the available formats for this stream
						ComHelper.checkResult("GetMediaTypeHandler " + CameraDevice.this.getId() + "/" + x, stream.GetMediaTypeHandler(handlerWrapper));
						MediaTypeHandler handler = handlerWrapper.get().get();
						ComHelper.checkResult("GetMediaTypeCount " + CameraDevice.this.getId() + "/" + x, handler.GetMediaTypeCount(pcSources));
						int mediaTypeCount = pcSources.getInt();
						for (int y = 0; y < mediaTypeCount; y++) {
							ComHelper.checkResult("GetMediaTypeByIndex " + CameraDevice.this.getId() + "/" + x + "/" + y, handler.GetMediaTypeByIndex(y, availableWrapper));
							MediaType availableMediaType = availableWrapper.get().get();
							FrameFormat format = mediaTypeToFormat(availableMediaType, size, majorType);
							// Formats with a pixel format of 0 are left out, since the map is keyed
							// by pixel format and lookups go through the current pixel format.
							if (format != null && format.pixelFormat != 0) {
								// Add the format
								Collection<FrameFormat> collection = formatLists.get(format.pixelFormat);
								if (collection == null) {
									collection = FrameConverter.newFrameFormatList();
									formatLists.put(format.pixelFormat, collection);
								}
								collection.add(format);
							}
							ComHelper.release(availableMediaType);
						}
						ComHelper.release(handler);
						ComHelper.release(stream);
					}

					// Populate our lists
					this.formatsByPixelFormat = FrameConverter.toArrayMap(formatLists);
				}

				// Open the source with the format closest to the requested one
				// - Initialize the source reader
				Pointer<Pointer<SourceReader>> srWrapper = Pointer.allocatePointer(SourceReader.class);
				ComHelper.checkResult("MFCreateSourceReaderFromMediaSource " + CameraDevice.this.getId(), MediaFoundationReadWrite.MFCreateSourceReaderFromMediaSource(Pointer.getPointer(mediaSource), null, srWrapper));
				this.sourceReader = srWrapper.get().get();

				FrameFormat requested = CameraDevice.this.readFrameSize(config);

				// - Select the closest supported option
				FrameFormat closestFormat = FrameConverter.closestFormatInMap(requested, this.formatsByPixelFormat);
				setMediaType(FrameConverter.closestFormat(closestFormat, this.formatsByPixelFormat.get(closestFormat.pixelFormat)), closestFormat);

				// Cleanup
				ComHelper.releasePointer(descriptorWrapper);
				pcSources.release();
				majorType.release();
				size.release();
				availableWrapper.release();
				srWrapper.release();
				mediaSourceWrapper.release();
				streams.release();
				handlerWrapper.release();
				
				// Starts the timeout clock at initialize time, so the first empty reads are
				// measured from here.
				this.lastSampleTime = System.nanoTime();
				this.emptyReadCount = 0;
			}

			public FrameFormat[] getFrameSizes(Object... config) {
				// Returns only formats with the current pixel format; before initialize currentFormat
				// is null and this call throws.
				return this.formatsByPixelFormat.get(currentFormat.pixelFormat);
			}

			public Operation createOperation(String id, Object... config) throws Exception {
				FrameSizeChange change = null;
				if (PropertyNames.FRAME_SIZE.equalsIgnoreCase(id) || PropertyNames.FRAME_SIZE_AND_FORMAT.equalsIgnoreCase(id)) {
					// Attempt to find the frame size
					// - Determine if the requested is different than the previously attemped
					FrameFormat requested = createFrameSize(currentFormat, config);
					// A change is built only when the resolved format differs from the last
					// requested target; otherwise the command carries a null change.
					if (!requested.equals(lastFormat))
						change = new FrameSizeChange(requested, config);
				}
				return CameraDevice.requireProperty(id, change);
			}

			public void grabFrame(long time, ExtendedFrameListener listener) {
				Pointer<Integer> flags = Pointer.allocateInt();
				Pointer<Long> ts = Pointer.allocateLong();
				Pointer<Pointer<MediaSample>> pSample = Pointer.allocatePointer(MediaSample.class);

				try {
					// Attempt to read a sample from the first video stream
					ComHelper.checkResult("ReadSample " + CameraDevice.this.getId(), sourceReader.ReadSample(-4, 0, null, flags, ts, pSample));

					// Ensure we have a sample
					// - See if there was a timeout that needs to be reported
					if (pSample.get() == null) {
						// Handle timeout through event listener
						int elapsedMillis = (int) ((time - this.lastSampleTime) / 1000000);

						// Ensure a timeout occurred
						if (elapsedMillis > ((this.emptyReadCount + 1) * 1000)) {
							// Increase the count
							this.emptyReadCount++;

							// Fire the timeout event
							listener.onVideoFrameTimeout(elapsedMillis);
						}
						return;
					}

					long now = System.nanoTime();

					// Grab the sample and buffer
					// - Get the sample
					MediaSample sample = pSample.get().get();

					// - Get the size of the buffer size, as we may need to build the buffer
					Pointer<Integer> cBuffers = Pointer.allocateInt();
					ComHelper.checkResult("GetBufferCount " + CameraDevice.this.getId(), sample.GetBufferCount(cBuffers));

					// - Get the buffer
					Pointer<Pointer<MediaBuffer>> pBuffer = Pointer.allocatePointer(MediaBuffer.class);
					Pointer<Pointer<Byte>> ppbuffer = Pointer.allocatePointer(Byte.class);
					// A single buffer can be locked as is; with several buffers the sample has to
					// be merged into one contiguous buffer first, so that one Lock exposes the
					// whole frame.
					if (cBuffers.getInt() == 1)
						// Get the only buffer
						ComHelper.checkResult("GetBufferByIndex " + CameraDevice.this.getId(), sample.GetBufferByIndex(0, pBuffer));
					else {
						// Combine the buffers into one
						ComHelper.checkResult("ConvertToContiguousBuffer " + CameraDevice.this.getId(), sample.ConvertToContiguousBuffer(pBuffer));
					}

					// Copy the buffer
					MediaBuffer buffer = pBuffer.get().get();
					// cBuffers is reused here to receive the current data length, which replaces
					// the buffer count.
					ComHelper.checkResult("Lock " + CameraDevice.this.getId(), buffer.Lock(ppbuffer, null, cBuffers));

					// Create (if not already existing or size change) the buffer
					int len = cBuffers.getInt();
					// The frame buffer and its argument array are rebuilt only when the locked
					// length changes, so a steady stream reuses one array. frameArgs holds a
					// reference to this array, so the two have to be replaced together.
					if ((this.frameBuffer == null) || (this.frameBuffer.length != len)) {
						this.frameBuffer = new byte[len];

						// Allocate the new values
						this.frameArgs = new Object[] {
							(int) this.currentFormat.pixelFormat,
							this.frameBuffer,
							this.planes,
						};
					}

					// Copy the bytes
					ppbuffer.get().getBytesAtOffset(0l, this.frameBuffer, 0, len);

					// - Release the buffer
					ComHelper.checkResult("Unlock " + CameraDevice.this.getId(), buffer.Unlock());

					// Release objects
					ComHelper.releasePointer(pBuffer);
					ppbuffer.release();
					cBuffers.release();

					// Convert and publish the frame
					this.lastSampleTime = now;
					FrameConverter.convertFrame(
							now,
							this.currentFormat,
							this.frameBuffer,
							this.pixels,
							this.frameArgs,
							this.planes,
							this.outputBuffers,
							this.scaler,
							listener);

					// At this point, we were able to "successfully" read a frame, so reset "empty"
					this.emptyReadCount = 0;
				} finally {
					// Runs on every path, including the early return on an empty read and a failed
					// check, so the sample and the out-parameters are always released.
					ComHelper.releasePointer(pSample);
					flags.release();
					ts.release();
				}
			}

			public void close() {
				// Clear objects
				this.currentFormat = null;
				this.lastFormat = null;
				this.formatsByPixelFormat = null;
				this.scaler = null;
				this.frameBuffer = null;

				// Close source
				ComHelper.release(activeSource);
				ComHelper.release(mediaSource);
				ComHelper.release(sourceReader);
				// Pairs with the startup in initialize; getDevices makes its own startup and
				// shutdown pair.
				ComHelper.checkResult("MFShutdown", MediaFoundationPlatform.MFShutdown());
			}

			@SuppressWarnings({
				"unchecked"
			})
			private void setMediaType(FrameFormat actual, FrameFormat target) {
				// The reader's media type and the size-dependent buffers are replaced only when
				// the actual format changes. A request that resolves to the same native format
				// only rebuilds the output buffers and scaler for the new target.
				if (!actual.equals(this.currentFormat)) {
					ComHelper.checkResult("SetCurrentMediaType " + CameraDevice.this.getId(), this.sourceReader.SetCurrentMediaType(-4, null, Pointer.getPointer((MediaType) actual.payload)));

					// Create the array
					this.pixels = new int[actual.width * actual.height];

					// Create backing buffers
					this.planes = FrameConverter.allocatePlanes(actual.width, actual.height, (int) actual.pixelFormat);
				}

				// Anytime resizing occurs, a new array is allocated
				this.outputBuffers = FrameConverter.createScaledPlanes(this.planes, actual, target);

				// Update current and last format
				this.currentFormat = actual;
				this.lastFormat = target;

				// Define scaler
				this.scaler = FrameConverter.newScaler(actual, target);
			}

			final class FrameSizeChange extends AbstractOperation {
				private final FrameFormat targetFormat;

				public FrameSizeChange(FrameFormat targetFormat, Object... payload) {
					super(PropertyNames.FRAME_SIZE, payload);
					this.targetFormat = targetFormat;
				}

				public void apply() throws Exception {
					// Configure source reader
					FrameFormat vcf = new FrameFormat(this.targetFormat.width, this.targetFormat.height, CaptureSession.this.currentFormat.pixelFormat);
					setMediaType(FrameConverter.closestFormat(vcf, CaptureSession.this.formatsByPixelFormat.get(vcf.pixelFormat)), vcf);
				}
			}
		}
	}
	
	public static FrameFormat mediaTypeToFormat(MediaType mediaType, Pointer<VariantStruct> size, Pointer<Guid> majorType) {
		// Ensure the media type is for video
		ComHelper.checkResult("GetMajorType", mediaType.GetMajorType(majorType));
		// Non-video major types return null, and the format scan skips null results.
		if (!GuidRegistry.MFMediaType_Video.equals(majorType.get()))
    		// Unknown
    		return null;

		// The same VariantStruct is reused for every GetItem call, so it is read again from native
		// memory after each call before its fields are used.
		VariantStruct maxSize = size.get();
		ComHelper.checkResult("GetItem MF_MT_SUBTYPE", mediaType.GetItem(GuidRegistry.MF_MT_SUBTYPE, size));
		// The subtype GUID is mapped to a FourCC value; subtypes not listed in fourCCOf give 0 and
		// are still returned as formats.
		long fcc = fourCCOf(BridJ.readFromNative(maxSize).data.puuid.get());

		ComHelper.checkResult("GetItem MF_MT_FRAME_SIZE", mediaType.GetItem(GuidRegistry.MF_MT_FRAME_SIZE, size));
		maxSize = BridJ.readFromNative(maxSize);
		// Width is packed in the upper 32 bits, height in the lower 32 bits
		int width = (int) (((maxSize.data.uhVal >> 32) & 0x00000000FFFFFFFFL));
		int height = (int) (maxSize.data.uhVal & 0x00000000FFFFFFFFL);

		// Save and set
		return new FrameFormat(width, height, fcc, mediaType);
	}

	public static long fourCCOf(Guid guid) {
		// Return the known Four Character Code
		if (GuidRegistry.MFVideoFormat_I420.equals(guid))
			return FourCC.FOURCC_I420;
		if (GuidRegistry.MFVideoFormat_NV12.equals(guid))
			return FourCC.FOURCC_NV12;
		if (GuidRegistry.MFVideoFormat_YUY2.equals(guid))
			return FourCC.FOURCC_YUY2;
		if (GuidRegistry.MFVideoFormat_MJPG.equals(guid))
			return FourCC.FOURCC_MJPG;
		return 0;
	}

	public static void readFrameRate(MediaType mediaType, Pointer<VariantStruct> size, Pointer<Guid> majorType) {
		VariantStruct maxRate = size.get();
		ComHelper.checkResult("GetItem MF_MT_FRAME_RATE", mediaType.GetItem(GuidRegistry.MF_MT_FRAME_RATE, size));
		// Reads the frame rate into the VariantStruct but does not return or store it.
		maxRate = BridJ.readFromNative(maxRate);
	}

	static class ComUnknown extends SourceReaderCallback {
		private final Pointer<IUnknown> unknownPointer = Pointer.getPointer(this).as(IUnknown.class);
		private int refCount = 0;

		public ComUnknown() {
		}

		public int QueryInterface(Pointer<Byte> riid, Pointer<Pointer<IUnknown>> ppvObject) {
			ppvObject.set(unknownPointer);
			return 0;
		}

		/**
		 * A plain counter; reaching zero frees nothing, and QueryInterface returns the same
		 * pointer for any riid without adding a reference.
		 */
		public synchronized int AddRef() {
			return ++this.refCount;
		}

		@Override
		public synchronized int Release() {
			return --this.refCount;
		}

		@Override
		public int OnReadSample(int hrStatus, int dwStreamIndex, int dwStreamFlags, long llTimestamp, Pointer<MediaObject> pSample) {
			return 0;
		}

		@Override
		public int OnFlush(int dwStreamIndex) {
			return 0;
		}

		@Override
		public int OnEvent(int dwStreamIndex, Pointer<MediaObject> pEvent) {
			return 0;
		}
	}
}
