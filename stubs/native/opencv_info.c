/* Stand-in for OpenCV Android's libopencv_info, so System.loadLibrary("opencv_info") finds a library. */
