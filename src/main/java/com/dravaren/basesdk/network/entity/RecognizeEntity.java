/*
 * Models the reply to a recognition request as a tree of nested classes with getters. fds carries
 * a state and code, a message, a device string, two timing doubles and one predicted x, y point.
 * brs carries its own code and message plus a data block describing the matched page with its
 * audio lists, the book with its resource libraries, timing figures, a category prediction and
 * similar-book candidates. Apart from BookBean's two repo setters, no code here writes a field, so
 * values come from reflective filling such as a JSON converter. Any object field that is not
 * filled stays null.
 */
package com.dravaren.basesdk.network.entity;

import com.dravaren.basesdk.common.VTAudioBean;

import java.util.List;

/**
 * fds and brs have no initial value. When a reply omits either one, its getter returns null, so
 * callers check both before reading deeper.
 */
public class RecognizeEntity {

    private FdsBean fds;
    private BrsBean brs;

    public FdsBean getFds() {
        return fds;
    }

    public BrsBean getBrs() {
        return brs;
    }

    /**
     * All nested classes here are non-static inner classes, so creating one with new needs an
     * enclosing instance of the outer class.
     */
    public class FdsBean {

        /**
         * state and code are separate ints, and nothing in this class links one to the other.
         */
        private int state;
        /**
         * Holds at most one predicted point. It is null when the reply has none.
         */
        private PredictionBean prediction;
        private String msg;
        /**
         * The snake_case names stand as written because a field-name converter maps each field to
         * a key spelled the same way. No unit conversion happens here.
         */
        private double preprocess_time;
        private double prediction_time;
        private int code;
        private String device;

        public String getMsg() {
            return msg;
        }

        public int getCode() {
            return code;
        }

        public double getPreprocess_time() {
            return preprocess_time;
        }

        public PredictionBean getPrediction() {
            return prediction;
        }

        public double getPrediction_time() {
            return prediction_time;
        }

        public int getState() {
            return state;
        }

        public String getDevice() {
            return device;
        }

        /**
         * Integer coordinates with no range check. RecognizeApi.recognize takes the previous point
         * as floats lastPreX and lastPreY, so an x or y from here widens to float when it is sent
         * back.
         */
        public class PredictionBean {

            private int x;
            private int y;

            public int getX() {
                return x;
            }

            public int getY() {
                return y;
            }
        }
    }

    /**
     * Has its own code and msg, separate from those in FdsBean, so the two parts of one reply can
     * report different outcomes.
     */
    public class BrsBean {

        private String msg;
        private int code;
        /**
         * Null when the reply omits it, so check it before reading page or book.
         */
        private DataBean data;

        public int getCode() {
            return code;
        }

        public String getMsg() {
            return msg;
        }

        public DataBean getData() {
            return data;
        }

        /**
         * Groups the page, book, timing, prediction and similar-book results of one recognition.
         */
        public class DataBean {

            private PageBean page;
            /**
             * An int code with no constants or checks defined here.
             */
            private int recType;
            private BookBean book;
            /**
             * LocationData and LocationSuccess keep capitalised names so that a name-based
             * converter reads keys with that spelling. LocationSuccess is false when the key is
             * not filled.
             */
            private String LocationData;
            private boolean LocationSuccess;
            private PerformanceBean performance;
            /**
             * DataBean and PageBean each hold their own imageId, and nothing here keeps the two
             * equal.
             */
            private String imageId;
            private PredictBean predict;
            /**
             * Null rather than empty when the reply leaves it out.
             */
            private List<SimilarBooksBean> similarBooks;

            public List<SimilarBooksBean> getSimilarBooks() {
                return similarBooks;
            }

            public int getRecType() {
                return recType;
            }

            public String getImageId() {
                return imageId;
            }

            public PerformanceBean getPerformance() {
                return performance;
            }

            public String getLocationData() {
                return LocationData;
            }

            public BookBean getBook() {
                return book;
            }

            public boolean isLocationSuccess() {
                return LocationSuccess;
            }

            public PageBean getPage() {
                return page;
            }

            public PredictBean getPredict() {
                return predict;
            }

            /**
             * When not filled, success is false and category is null.
             */
            public class PredictBean {

                private boolean success;
                private String category;

                public boolean isSuccess() {
                    return success;
                }

                public String getCategory() {
                    return category;
                }
            }

            /**
             * Identifies a page by pageId inside bookId. Its bookId is a separate copy from
             * BookBean.bookId, and pagination and physicalIndex are two independent ints stored
             * side by side.
             */
            public class PageBean {

                private AudiosBean audios;
                private int bookId;
                private int pageId;
                private int type;
                private int modelId;
                private int pagination;
                private String imageId;
                /**
                 * Kept as a raw string and never parsed here.
                 */
                private String extraData;
                private int physicalIndex;

                public int getPageId() {
                    return pageId;
                }

                public int getBookId() {
                    return bookId;
                }

                public int getModelId() {
                    return modelId;
                }

                public int getType() {
                    return type;
                }

                public int getPagination() {
                    return pagination;
                }

                public String getImageId() {
                    return imageId;
                }

                public String getExtraData() {
                    return extraData;
                }

                public int getPhysicalIndex() {
                    return physicalIndex;
                }

                public AudiosBean getAudios() {
                    return audios;
                }

                /**
                 * Splits the page audio into three VTAudioBean lists: voice, effect sound and
                 * background music. Each list can be null independently.
                 */
                public class AudiosBean {
                    private List<VTAudioBean> voice;
                    private List<VTAudioBean> effectSound;
                    private List<VTAudioBean> bgMusic;

                    public List<VTAudioBean> getVoice() {
                        return voice;
                    }

                    public List<VTAudioBean> getEffectSound() {
                        return effectSound;
                    }

                    public List<VTAudioBean> getBgMusic() {
                        return bgMusic;
                    }

                }
            }

            /**
             * Book metadata plus its resource libraries, where repos holds the list and
             * currentRepo holds one entry. These two setters are the only ones in this class tree,
             * so callers can replace the library data after parsing.
             */
            public class BookBean {

                private int mainPage;
                private int resourceType;
                private String bookName;
                private String seriesTitle;
                private String extraData;
                private int bookId;
                private String author;
                private String isbn;
                private String securityId;
                private String description;
                private int totalPage;
                private String publisher;
                private String thumbnailCoverImage;
                /**
                 * Nothing here checks that currentRepo is one of the entries in repos.
                 */
                private BookResourceLibraryInfoEntity currentRepo;
                private List<BookResourceLibraryInfoEntity> repos;

                /**
                 * Prints the thirteen scalar fields and leaves out currentRepo and repos.
                 */
                @Override
                public String toString() {
                    return "BookBean{" +
                            "author='" + author + '\'' +
                            ", bookId=" + bookId +
                            ", bookName='" + bookName + '\'' +
                            ", description='" + description + '\'' +
                            ", extraData='" + extraData + '\'' +
                            ", isbn='" + isbn + '\'' +
                            ", mainPage=" + mainPage +
                            ", publisher='" + publisher + '\'' +
                            ", securityId='" + securityId + '\'' +
                            ", seriesTitle='" + seriesTitle + '\'' +
                            ", thumbnailCoverImage='" + thumbnailCoverImage + '\'' +
                            ", totalPage=" + totalPage +
                            ", resourceType=" + resourceType +
                            '}';
                }

                public List<BookResourceLibraryInfoEntity> getRepos() {
                    return repos;
                }

                public void setRepos(List<BookResourceLibraryInfoEntity> repos) {
                    this.repos = repos;
                }

                public BookResourceLibraryInfoEntity getCurrentRepo() {
                    return currentRepo;
                }

                public void setCurrentRepo(BookResourceLibraryInfoEntity currentRepo) {
                    this.currentRepo = currentRepo;
                }

                public String getAuthor() {
                    return author;
                }

                public int getBookId() {
                    return bookId;
                }

                public String getBookName() {
                    return bookName;
                }

                public String getDescription() {
                    return description;
                }

                public String getExtraData() {
                    return extraData;
                }

                public String getIsbn() {
                    return isbn;
                }

                public int getMainPage() {
                    return mainPage;
                }

                public String getPublisher() {
                    return publisher;
                }

                public String getSecurityId() {
                    return securityId;
                }

                public String getSeriesTitle() {
                    return seriesTitle;
                }

                public String getThumbnailCoverImage() {
                    return thumbnailCoverImage;
                }

                public int getTotalPage() {
                    return totalPage;
                }

                public int getResourceType() {
                    return resourceType;
                }
            }

            /**
             * Timing and size figures. textFineGrainTime is typed Object, so its runtime type
             * depends on how the converter maps the value, for example a number or null.
             */
            public class PerformanceBean {

                private int textOCRTime;
                private int sampleLogCost;
                private Object textFineGrainTime;
                private int recognitionTotal;
                private int imageSize;
                /**
                 * A long, unlike the int cost fields, and separate from the startAt in
                 * ImagePerformanceLoggerBean.
                 */
                private long startAt;
                private ImagePerformanceLoggerBean imagePerformanceLogger;

                public int getImageSize() {
                    return imageSize;
                }

                public long getStartAt() {
                    return startAt;
                }

                public int getSampleLogCost() {
                    return sampleLogCost;
                }

                public int getTextOCRTime() {
                    return textOCRTime;
                }

                public Object getTextFineGrainTime() {
                    return textFineGrainTime;
                }

                public ImagePerformanceLoggerBean getImagePerformanceLogger() {
                    return imagePerformanceLogger;
                }

                public int getRecognitionTotal() {
                    return recognitionTotal;
                }

                /**
                 * Per-step image costs stored as ints, plus its own long startAt.
                 */
                public class ImagePerformanceLoggerBean {

                    private int topKCost;
                    private int imageTotalCost;
                    private int vqCost;
                    private int imageLocposCost;
                    private int tempLoad;
                    private int imageFineGrainPost;
                    private int nimageFineGrainedPreprocess;
                    private int queryIdCost;
                    private int featureCost;
                    private long startAt;

                    public long getStartAt() {
                        return startAt;
                    }

                    public int getFeatureCost() {
                        return featureCost;
                    }

                    public int getVqCost() {
                        return vqCost;
                    }

                    public int getTopKCost() {
                        return topKCost;
                    }

                    public int getQueryIdCost() {
                        return queryIdCost;
                    }

                    public int getTempLoad() {
                        return tempLoad;
                    }

                    public int getImageFineGrainPost() {
                        return imageFineGrainPost;
                    }

                    public int getImageTotalCost() {
                        return imageTotalCost;
                    }

                    public int getImageLocposCost() {
                        return imageLocposCost;
                    }

                    public int getNimageFineGrainedPreprocess() {
                        return nimageFineGrainedPreprocess;
                    }
                }
            }

            /**
             * One candidate book with a library repoId and a priority. Nothing here sorts the list
             * by priority or removes duplicates.
             */
            public class SimilarBooksBean {

                private int priority;
                private int bookId;
                private int repoId;

                public int getBookId() {
                    return bookId;
                }

                public int getPriority() {
                    return priority;
                }

                public int getRepoId() {
                    return repoId;
                }

                /**
                 * Prints bookId, priority and repoId in that order.
                 */
                @Override
                public String toString() {
                    return "SimilarBooksBean{" +
                            "bookId=" + bookId +
                            ", priority=" + priority +
                            ", repoId=" + repoId +
                            '}';
                }
            }
        }
    }
}
